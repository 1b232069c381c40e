package flipboard.home

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import flipboard.service.SettingsPreferences
import testing.await
import testing.tap

/** A.md H2, H3: the tablet home's search and notifications buttons open their drawers beside the table of contents. */
@RunWith(RobolectricTestRunner::class)
class TocDrawersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val toc = Robolectric.buildActivity(TabletTocActivity::class.java,
        TabletTocActivity.buildIntent(app, "test", TabletTocActivity.TocAction.OPEN_TILES_PAGE)).setup().get()

    /** H2: the search button opens the explore drawer on the content guide's groups. */
    @Test
    fun searchButtonOpensExploreDrawer() {
        SettingsPreferences.settingsPrefs.edit().remove("ETag-contentGuide.json").remove("LastModified-contentGuide.json").commit()
        tap(toc.findViewById(R.id.toc_page_search))
        ShadowLooper.idleMainLooper()
        val drawer = toc.supportFragmentManager.findFragmentByTag("search") as SearchFragment
        assertTrue(drawer.dialog!!.isShowing)
        val pager = drawer.presenter.view.findViewById<ViewPager2>(R.id.fragment_discovery_explore_view_pager)
        await { (pager.adapter?.itemCount ?: 0) > 0 }
        assertEquals("Featured", drawer.presenter.view.findViewById<TabLayout>(R.id.fragment_discovery_explore_tab).getTabAt(0)!!.text)
    }

    /** H3: the notifications button opens the inbox drawer with its tabs. */
    @Test
    fun notificationsButtonOpensInboxDrawer() {
        tap(toc.findViewById(R.id.toc_page_notifications_container))
        ShadowLooper.idleMainLooper()
        val drawer = toc.supportFragmentManager.findFragmentByTag("notifications") as NotificationsFragment
        assertTrue(drawer.dialog!!.isShowing)
        val tabs = drawer.presenter.view.findViewById<TabLayout>(R.id.notifications_container_tabs)
        assertEquals(3, tabs.tabCount)
        drawer.presenter.selectSubTab("content")
        assertEquals(2, tabs.selectedTabPosition)
    }
}
