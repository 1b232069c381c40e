package testing

import android.content.Context
import flipboard.app.FlipboardApplication

/**
 * The app as tests and the start runner run it (robolectric.properties): before the app starts, its Flap and Flint
 * base-URL settings point at the stand-in server, so no client it makes talks to another host.
 */
class StandInApplication : FlipboardApplication() {
    override fun onCreate() {
        getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit()
            .putString("pref_key_flap_base_url_override", StandIn.server.flapBaseUrl)
            .putString("pref_key_flint_base_url_override", StandIn.server.flintBaseUrl)
            .commit()
        super.onCreate()
    }
}
