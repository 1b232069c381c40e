package app.settings

import android.widget.TextView
import androidx.preference.TwoStatePreference
import com.google.gson.JsonObject
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import testing.StandIn
import testing.await
import testing.openSettings
import testing.row
import testing.screen
import testing.signInAs
import testing.summaryOf
import testing.tapRow
import testing.views

/** A.md S7: signed in, the reader's push categories show, named on the first visit, as the server keeps them; one turned off is saved to the server when the screen closes; with no magazine subscribed, the magazines row says so. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationsFragmentTest {
    @Test
    fun manageNotificationsSwitchesACategoryOff() {
        val app = RuntimeEnvironment.getApplication()
        val store = StandIn.server.store
        val prefs = SettingsPreferences.getSettingsPrefs()
        fun samsSettings() = synchronized(store) { (store.userByLogin("sam")!!.stateData as JsonObject).getAsJsonObject("pushNotificationSettings") }
        val before = samsSettings().deepCopy()
        try {
            prefs.edit().putBoolean("pref_key_enable_venetia_magazine_subscriptions", true).commit()
            signInAs("sam", "password2")
            val settings = openSettings()
            settings.tapRow(app.getString(R.string.settings_manage_notifications_title))
            assertTrue(settings.screen is PushNotificationsFragment)
            val stories = settings.row("Top stories") as TwoStatePreference
            assertTrue(stories.isChecked)

            val magazines = app.getString(R.string.push_notification_settings_magazines_label)
            await { settings.summaryOf(magazines) == app.getString(R.string.push_notification_settings_magazines_summary, 0) }
            settings.tapRow(magazines)
            val message = app.getString(R.string.push_notification_settings_magazines_no_subscriptions_message)
            await { views(settings.window.decorView).any { it is TextView && it.text.toString() == message } }

            settings.tapRow("Top stories")
            settings.onBackPressedDispatcher.onBackPressed()
            ShadowLooper.idleMainLooper()
            await { samsSettings().get("notification_setting_stories")?.asBoolean == false }
            assertEquals(true, samsSettings().get("notification_setting_follows")?.asBoolean)
        } finally {
            synchronized(store) { (store.userByLogin("sam")!!.stateData as JsonObject).add("pushNotificationSettings", before) }
            prefs.edit().remove("pref_key_enable_venetia_magazine_subscriptions").commit()
            FlipboardManager.instance.resetUserByFlap()
        }
    }
}
