package testing

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import app.bloom.sync.LRAtsManager
import flipboard.app.FlipboardApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import java.time.Duration

/**
 * The app as tests and the start runner run it (robolectric.properties): before the app starts, its Flap and Flint
 * base-URL settings and the identity SDK's point at the stand-in server, so no client it makes talks to another host.
 *
 * When a test ends, its screens that are still open are destroyed: what they bound to their lifecycle (section feeds,
 * the cover stories) lets go of them instead of working on for every later test.
 */
class StandInApplication : FlipboardApplication() {
    private val open = LinkedHashSet<Activity>()

    override fun onCreate() {
        getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit()
            .putString("pref_key_flap_base_url_override", StandIn.server.flapBaseUrl)
            .putString("pref_key_flint_base_url_override", StandIn.server.flintBaseUrl)
            .commit()
        getSharedPreferences(LRAtsManager.SETTINGS_FILE, Context.MODE_PRIVATE).edit()
            .putString(LRAtsManager.BASE_URL_SETTING, StandIn.server.atsBaseUrl).commit()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { open += activity }
            override fun onActivityDestroyed(activity: Activity) { open -= activity }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
        super.onCreate()
    }

    override fun onTerminate() {
        val instrumentation = ShadowInstrumentation.getInstrumentation()
        for (activity in open.toList().asReversed()) {
            instrumentation.callActivityOnDestroy(activity)
            // Its window goes too, as when the system destroys it: a later test's first layout would measure it.
            activity.window?.peekDecorView()?.takeIf { it.isAttachedToWindow }?.let { activity.windowManager.removeViewImmediate(it) }
        }
        // What the closed screens left on the main looper runs before Robolectric empties it: Compose's one UI
        // dispatcher for the JVM would otherwise wait for ever on its own callbacks dropped there (its queue only
        // grows), and no screen of a later test would take a collected flow's new value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        super.onTerminate()
    }
}
