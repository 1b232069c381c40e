package testing

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric gives each test a new app with new preference files, while SettingsPreferences keeps those of the JVM's
 * first app: the new app's files are pointed at those, so that what a settings screen saves is what the app reads.
 */
private fun shareSettingsPrefs() {
    val app = RuntimeEnvironment.getApplication()
    mapOf("flipboard_settings" to SettingsPreferences.getSettingsPrefs(), "user_settings" to SettingsPreferences.getUserPrefs()).forEach { (name, prefs) ->
        app.getSharedPreferences(name, Context.MODE_PRIVATE)
        val cache = ReflectionHelpers.getStaticField<Map<String, MutableMap<File, SharedPreferences>>>(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache")
        cache.getValue(app.packageName)[File(File(app.dataDir, "shared_prefs"), "$name.xml")] = prefs
    }
}

/** Taps the settings button of the profile; returns the settings screen. */
fun openSettings(): FLPreferenceActivity {
    shareSettingsPrefs()
    tap(openProfileTab().findViewById(R.id.profile_page_header_settings))
    return next(FLPreferenceActivity::class.java)
}

/** The settings screen the activity shows on top. */
val FLPreferenceActivity.screen: PreferenceFragmentCompat
    get() = supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat

/** Scrolls the settings screen on top to the row titled [title] (not its category of the same title) and taps it, as the reader does. */
fun FLPreferenceActivity.tapRow(title: String) {
    ShadowLooper.idleMainLooper()
    val list = screen.listView
    val adapter = list.adapter as PreferenceGroupAdapter
    val position = (0 until adapter.itemCount).lastOrNull { adapter.getItem(it)?.title?.toString() == title }
        ?: error("no row \"$title\" in ${(0 until adapter.itemCount).map { adapter.getItem(it)?.title }}")
    list.scrollToPosition(position)
    ShadowLooper.idleMainLooper()
    tap(list.findViewHolderForAdapterPosition(position)!!.itemView)
    ShadowLooper.idleMainLooper()
}

/** The row titled [title] of the settings screen on top. */
fun FLPreferenceActivity.row(title: String): Preference {
    val adapter = screen.listView.adapter as PreferenceGroupAdapter
    return (0 until adapter.itemCount).mapNotNull { adapter.getItem(it) }.last { it.title?.toString() == title }
}

/** The summary the settings screen on top shows under the row titled [title]. */
fun FLPreferenceActivity.summaryOf(title: String): String? = row(title).summary?.toString()
