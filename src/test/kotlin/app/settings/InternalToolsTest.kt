package app.settings

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.service.SettingsPreferences
import flipboard.util.Logger
import ads.reporting.AdRequestHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import testing.await
import testing.openSettings
import testing.views
import testing.tapRow

/** A.md S11-S17: the internal builds' settings (tools, ads, labs, logs, hints, dialogs) and the restart they offer. */
@RunWith(RobolectricTestRunner::class)
class InternalToolsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SettingsPreferences.getSettingsPrefs()

    /** The internal rows show only in a debuggable build. */
    @Before
    fun internalBuild() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }

    @After
    fun forgetSettings() {
        prefs.edit().remove("pref_key_enable_custom_feeds_features").remove("pref_key_enable_ngl_snap_scrolling")
            .remove("pref_key_ad_insertion_range_override_flipping").remove("pref_key_flogging_enabled").commit()
        Logger.main.isEnabled = false
    }

    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** S11: a restart a setting asks for closes the app and has the alarm start it again from the launcher, in a new task. */
    @Test
    fun restartStartsTheLauncherAgain() {
        val settings = openSettings()
        settings.tapRow("Labs")
        settings.tapRow("Enable NGL snap-scrolling")
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val alarm = shadowOf(settings.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val relaunch = shadowOf(alarm.operation).savedIntent
        assertEquals(LaunchActivity::class.java.name, relaunch.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.flags)
    }

    /** S12: the tools show a mock push notification; the Jira viewer reports an issue number the tracker doesn't have. */
    @Test
    fun toolsShowAMockPushAndReportAnUnknownJiraIssue() {
        val settings = openSettings()
        settings.tapRow("Tools")
        settings.tapRow("Mock push notification (addedpost)")
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.isNotEmpty())

        settings.tapRow("Jira Selected Section attachment viewer")
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.dialog_edit_text_input)!!.setText("999")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"))
        assertEquals("999", prefs.getString("pref_default_jira_number", null))
        prefs.edit().remove("pref_default_jira_number").commit()
    }

    /** S13: the ads screen's insertion-range override is the range the ad placement reads. */
    @Test
    fun adsInsertionRangeOverrideIsRead() {
        val settings = openSettings()
        settings.tapRow("Ads")
        settings.tapRow("Ad Insertion Range Override (Flipping)")
        latestDialog().listView.performItemClick(null, 3, 0)
        ShadowLooper.idleMainLooper()
        assertEquals(3, AdRequestHelper.adInsertionRange2)
    }

    /** S14: the labs switch turns Custom Feeds on for the app, offering a restart that can wait. */
    @Test
    fun labsSwitchTurnsCustomFeedsOn() {
        val settings = openSettings()
        settings.tapRow("Labs")
        assertFalse(FeatureSettingsFragment.isCustomFeedsEnabled())
        settings.tapRow("Enable Custom Feeds")
        assertTrue(latestDialog().isShowing)
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(FeatureSettingsFragment.isCustomFeedsEnabled())
        assertTrue(FeatureSettingsFragment.isCustomFeedsTocEnabled())
    }

    /** S15: the debug logs screen turns the app's logs on, and one legacy logger on or off. */
    @Test
    fun debugLogsSwitchTheLoggers() {
        val settings = openSettings()
        settings.tapRow("Debug Logs")
        settings.tapRow("Enable FLogs")
        assertTrue(Logger.main.isEnabled)
        val name = Logger.getLoggerNames().first { it != Logger.main.name }
        val before = Logger.getLogger(name).isEnabled
        settings.tapRow(name)
        assertEquals(!before, Logger.getLogger(name).isEnabled)
        Logger.getLogger(name).isEnabled = before
    }

    /** S16: resetting the view-history hint clears what says it was seen. */
    @Test
    fun resetHintsClearsTheSeenFlags() {
        prefs.edit().putBoolean("view_history_edu_seen", true).putBoolean("view_history_home_edu_seen", true).commit()
        val settings = openSettings()
        settings.tapRow("Edu & Hints")
        settings.tapRow("Reset View History EDU")
        assertFalse(prefs.contains("view_history_edu_seen"))
        assertFalse(prefs.contains("view_history_home_edu_seen"))
    }

    /** S17: the dialog viewer shows a three-button dialog, and its edit-text dialog stays open on blank text. */
    @Test
    fun dialogViewerShowsDialogsAndValidatesText() {
        val settings = openSettings()
        settings.tapRow("Tools")
        settings.tapRow("Dialog Viewer")
        settings.tapRow("Dialog with three buttons")
        val dialog = latestDialog()
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .forEach { assertNotNull(dialog.getButton(it)) }
        dialog.dismiss()

        settings.tapRow("Dialog with edit text")
        val edit = latestDialog()
        val input = views(edit.window!!.decorView).filterIsInstance<EditText>().single()
        input.setText("   ")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(edit.isShowing)
        input.setText("A name")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(edit.isShowing)
    }
}
