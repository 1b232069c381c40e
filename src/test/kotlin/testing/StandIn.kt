package testing

import flipboard.service.SettingsPreferences
import stubserver.StandInServer

/** The stand-in server (stubs/server), one for the test run, and the app's base-URL settings pointed at it. */
object StandIn {
    val server: StandInServer by lazy { StandInServer.start() }

    /** Points the Flap and Flint base URLs of the running app at the server; call before the app's first request. */
    fun pointAppAtServer(): StandInServer {
        SettingsPreferences.settingsPrefs.edit()
            .putString("pref_key_flap_base_url_override", server.flapBaseUrl)
            .putString("pref_key_flint_base_url_override", server.flintBaseUrl)
            .commit()
        return server
    }
}
