package app.settings

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import flipboard.service.ContentGuideManager
import flipboard.util.ResponseCache
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetSmall
import flipboard.widget.WidgetActions
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.packages.SectionFeedAdapter
import flipboard.activities.AboutActivity
import flipboard.activities.DetailActivity
import flipboard.activities.EditProfileActivity
import androidx.preference.TwoStatePreference
import flipboard.activities.LicensesFragment
import flipboard.core.R
import flipboard.io.RequestLogger
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import ngl.NglSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testing.await
import testing.next
import testing.openSection
import testing.openSettings
import testing.row
import testing.signInAs
import testing.StandIn
import testing.screen
import testing.summaryOf
import testing.tap
import testing.tapRow
import testing.views

/** A.md S1-S5, S8-S10, A2: the settings screens reached from the profile, and the parts of the app that read what they set. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun string(id: Int) = app.getString(id)

    /** S1: the settings hub lists its sections, and offers a reader without an account to create one; the version row names the app, its version and build. */
    @Test
    fun mainSettingsListTheirSectionsAndTheVersion() {
        val settings = openSettings()
        val titles = views(settings.screen.listView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(titles.containsAll(listOf(string(R.string.settings_account_options), string(R.string.fl_account_create_button_title))))
        settings.row(string(R.string.settings_display_options))
        val fm = FlipboardManager.instance
        assertEquals("${string(R.string.flipboard_app_title)} ${fm.versionName}, ${fm.buildNumber}", settings.summaryOf(string(R.string.about_vc_title)))
    }

    /** A2: the version row opens the about screen; its licences row shows the bundled licences page. */
    @Test
    fun aboutShowsTheVersionAndOpensTheLicences() {
        openSettings().tapRow(string(R.string.about_vc_title))
        val about = next(AboutActivity::class.java)
        assertEquals("${string(R.string.flipboard_app_title)} ${FlipboardManager.instance.versionName}",
            about.findViewById<TextView>(R.id.about_flipboard_version).text.toString())
        tap(about.findViewById<View>(R.id.about_licenses))
        ShadowLooper.idleMainLooper()
        val licences = about.supportFragmentManager.fragments.filterIsInstance<LicensesFragment>().single()
        assertEquals("file:///android_asset/licenses.html", shadowOf(licences.view as WebView).lastLoadedUrl)
        assertTrue(app.assets.open("licenses.html").reader().readText().isNotBlank())
    }

    /** S1, S2: a signed-in reader's settings open the account settings: they open the account flows; the private switch asks, then makes the account private at the server. */
    @Test
    fun accountSettingsOpenTheFlowsAndMakeTheAccountPrivate() {
        val store = StandIn.server.store
        try {
            signInAs("sam", "password2")
            val account = openSettings()
            account.tapRow(string(R.string.flipboard_account_title))
            account.tapRow(string(R.string.change_email))
            assertEquals(1, shadowOf(app).nextStartedActivity.getIntExtra("extra_page_type", -1))
            account.tapRow(string(R.string.update_password))
            assertEquals(0, shadowOf(app).nextStartedActivity.getIntExtra("extra_page_type", -1))
            account.tapRow(string(R.string.edit_profile))
            assertEquals(EditProfileActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

            val private = string(R.string.privacy_settings_switch_title)
            account.tapRow(private)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertFalse((account.row(private) as TwoStatePreference).isChecked)
            account.tapRow(private)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            await { synchronized(store) { store.userByLogin("sam")!!.privateProfile } && FlipboardManager.instance.user.privateProfile }
            assertTrue((account.row(private) as TwoStatePreference).isChecked)
        } finally {
            synchronized(store) { store.userByLogin("sam")!!.privateProfile = false }
            FlipboardManager.instance.resetUserByFlap()
        }
    }

    /** S3: on mobile data, "no videos or images" stops the feed's automatic refreshes; a refresh the reader asks for still runs, until "do not use mobile data" refuses it too. */
    @Test
    fun mobileDataSettingStopsAutomaticRefreshes() {
        val network = FlipboardManager.instance.networkManager
        try {
            val settings = openSettings()
            settings.tapRow(string(R.string.settings_mobile_data))
            settings.tapRow(string(R.string.settings_mobile_data_not_load_video_and_image))
            assertEquals("ondemand", network.getMobileDataLevel())
            val section = Section("sstream/news", "topic", "News", "flipboard", null, false)
            assertFalse(FeedUpdater.updateFeed(section, true))
            assertTrue(FeedUpdater.updateFeed(section, false))

            settings.tapRow(string(R.string.settings_mobile_data_disabled))
            val science = Section("sstream/science", "topic", "Science", "flipboard", null, false)
            val failed = science.getEvents().events().filter { it is Section.Event.FetchFailed }.test()
            assertTrue(FeedUpdater.updateFeed(science, false))
            await { failed.values().isNotEmpty() }
        } finally {
            network.setMobileDataLevel("enabled")
        }
    }

    /** S4: the scroll feed display asks the server for its feeds in the scroll variant. */
    @Test
    fun feedDisplayModeScrollAsksForTheScrollVariant() {
        try {
            val settings = openSettings()
            settings.tapRow(string(R.string.feed_display_setting_mode))
            settings.tapRow(string(R.string.ngl_opt_in_setting_mode_scroll))
            assertTrue(NglSettings.isScrollMode())
            FeedUpdater.updateFeed(Section("sstream/news", "topic", "News", "flipboard", null, false), false)
            await { RequestLogger().loadEntries().any { "updateFeed" in it.url && "variant=ngl" in it.url } }
        } finally {
            NglSettings.setScrollMode(false)
        }
    }

    /** S5: with the in-app browser chosen, a tapped post opens in the app's item screen instead of the browser. */
    @Test
    fun articleDisplayModeInAppOpensPostsInTheItemScreen() {
        try {
            val settings = openSettings()
            settings.tapRow(string(R.string.item_display_mode_setting))
            settings.tapRow(string(R.string.item_display_mode_legacy_webview_option))
            assertFalse(ItemDisplayModeFragment.customTabsEnabled)
            val feed = openSection("flipboard/list%2Fpackage%2Fweekend-picks")
            var list: RecyclerView? = null
            await {
                list = views(feed.window.decorView).filterIsInstance<RecyclerView>().firstOrNull { it.adapter is SectionFeedAdapter }
                (list?.adapter?.itemCount ?: 0) > 1
            }
            list!!.scrollToPosition(1)
            ShadowLooper.idleMainLooper()
            list!!.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            assertEquals(DetailActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        } finally {
            ItemDisplayModeFragment.customTabsEnabled = true
        }
    }

    /** S8: an hourly widget update sets a repeating alarm for each widget size, which refreshes the widgets on the home screen when it goes off; no pinning support, no pin row. */
    @Test
    fun widgetUpdateFrequencySetsTheAlarm() {
        try {
            val settings = openSettings()
            settings.tapRow(string(R.string.widget_settings))
            assertFalse(views(settings.screen.listView).any { it is TextView && it.text == string(R.string.add_widget_to_home) })
            settings.tapRow(string(R.string.widget_update_interval_hourly))
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            assertEquals(listOf(AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR), alarms.map { it.interval })
            val updates = alarms.map { shadowOf(it.operation).savedIntent }
            assertEquals(setOf(FlipboardWidgetSmall::class.java.name, FlipboardWidgetMedium::class.java.name), updates.map { it.component?.className }.toSet())
            // No widget ids are fixed in the alarm, so a widget added later is refreshed too
            assertTrue(updates.all { it.action == WidgetActions.Action.ACTION_WIDGET_REFRESH.keyValue && !it.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) })
        } finally {
            FlipboardWidgetManager.setUpdateInterval(FlipboardWidgetManager.Companion.UpdateInterval.NEVER)
        }
    }

    /** S9: a chosen edition is the content guide locale the app asks the server for; the server's guide keeps it current. */
    @Test
    fun contentEditionIsAskedForAndKept() {
        try {
            val settings = openSettings()
            settings.tapRow(string(R.string.settings_content_guide_title))
            settings.tapRow("United Kingdom")
            assertEquals("en_GB", ContentGuideManager.contentGuideLocale)
            await { RequestLogger().loadEntries().any { "contentGuide.json" in it.url && "locale_cg=en_GB" in it.url && it.finished } }
            ShadowLooper.idleMainLooper()
            assertEquals("en_GB", ContentGuideManager.selectedEdition?.locale)
        } finally {
            ContentGuideManager.setContentGuideLanguage("use_system_default")
            ContentGuideManager.setContentGuideLocale("use_system_default")
            var reloaded = false
            ContentGuideManager.getContentGuide().subscribe({}, { reloaded = true }, { reloaded = true })
            await { reloaded }
        }
    }

    /** S10: the internal cache location puts the app's caches in internal storage; clearing the cache asks first, then says to restart. */
    @Test
    fun contentCacheLocationAndClear() {
        try {
            val settings = openSettings()
            settings.tapRow(string(R.string.settings_content_cache))
            settings.tapRow(string(R.string.settings_content_cache_location))
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
            ShadowLooper.idleMainLooper()
            assertEquals(CacheSettingsFragment.CacheLocation.INTERNAL_STORAGE, CacheSettingsFragment.getCacheLocation())
            assertEquals(app.getDir("s10-cache", 0), ResponseCache.getCacheDir(app, "s10-cache", false))

            settings.tapRow(string(R.string.settings_content_cache_clear_action))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(string(R.string.restart_dialog_text), ShadowToast.getTextOfLatestToast())
        } finally {
            SettingsPreferences.getSettingsPrefs().edit().remove("cache_location").commit()
        }
    }
}
