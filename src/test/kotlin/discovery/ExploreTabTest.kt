package discovery

import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewFlipper
import ads2.ExploreNavigator
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.search.SearchPhoneActivity
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import testing.await
import testing.next
import testing.tap
import testing.views

/** C.md J28, B.md B15, B16, D.md B11: the home's Explore tab shows the server's content guide, one page a group. */
@RunWith(RobolectricTestRunner::class)
class ExploreTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private var home: ActivityController<HomeCarouselActivity>? = null

    /** The content guide's listeners are the app's for the whole run: the home goes with its Explore tab. */
    @After
    fun closeHome() { home?.pause()?.stop()?.destroy() }

    /** Validators of another test's copy (the settings prefs outlive the app's files here) would ask for a 304. */
    private fun forgetGuideValidators() =
        SettingsPreferences.settingsPrefs.edit().remove("ETag-contentGuide.json").remove("LastModified-contentGuide.json").commit()

    /** Launcher -> home -> the Explore tab, once its groups have come from the server. */
    private fun openExplore(): Pair<HomeCarouselActivity, ViewPager2> {
        FlipboardManager.instance.markFirstLaunchDone()
        forgetGuideValidators()
        Robolectric.buildActivity(LaunchActivity::class.java, LaunchActivity.createLaunchIntent(app, "test", null)).setup()
        home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val home = home!!.get()
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(2).performClick()
        val pager = home.findViewById<ViewPager2>(R.id.fragment_discovery_explore_view_pager)
        await { (pager.adapter?.itemCount ?: 0) > 0 && views(pager).any { it is ListView } }
        return home to pager
    }

    /** J28: a tab a group (the spotlight folder is no tab of its own); the search box opens search. */
    @Test
    fun exploreTabShowsGroupsAndOpensSearch() {
        val (home, _) = openExplore()
        val tabs = home.findViewById<TabLayout>(R.id.fragment_discovery_explore_tab)
        assertEquals(listOf("Featured", "News & Ideas", "Technology", "Travel & Photography"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        home.findViewById<TextView>(R.id.search_box_place_holder).performClick()
        val search = next(SearchPhoneActivity::class.java)
        // Its back arrow closes it.
        tap(search.findViewById(R.id.search_view_back_button))
        assertTrue(search.isFinishing)
    }

    /** B15: the "new" group: spotlight first, bricks of two a row packed into one, subheads; a section with no id goes with its header. */
    @Test
    fun featuredGroupPacksBricksAndDropsSectionsWithoutId() {
        val (_, pager) = openExplore()
        val list = views(pager).filterIsInstance<ListView>().first()
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(5, rows.size)
        assertEquals(listOf("Photography", "Travel"), views(rows[2]).filter { it.id == R.id.brickTitle }.map { (it as TextView).text.toString() })
        assertEquals("AROUND THE WORLD", rows[3].findViewById<TextView>(R.id.title).text.toString())
        rows[4].performClick()
        assertEquals("sstream/news", next(SectionActivity::class.java).intent.getStringExtra("extra_section_id"))
    }

    /** B16: the spotlight carousel pages through its bricks; a tap on one opens its section. */
    @Test
    fun spotlightBrickOpensItsSection() {
        val (_, pager) = openExplore()
        val list = views(pager).filterIsInstance<ListView>().first()
        val carousel = list.adapter.getView(0, null, list) as ViewPager
        val brick = carousel.adapter!!.instantiateItem(carousel, 1) as ViewGroup
        assertEquals("Science", brick.findViewById<TextView>(R.id.brickTitle).text.toString())
        brick.findViewById<android.view.View>(R.id.brickImage).performClick()
        val section = next(SectionActivity::class.java).intent
        assertEquals("sstream/science", section.getStringExtra("extra_section_id"))
        assertEquals("spotlight", section.getStringExtra("extra_nav_from"))
    }

    /** D.md B11: ExploreNavigator (no caller in the app) opens the phone's home on Explore at the named group once the groups load. */
    @Test
    fun exploreNavigatorOpensTheNamedGroup() {
        FlipboardManager.instance.markFirstLaunchDone()
        forgetGuideValidators()
        ExploreNavigator.openExplore(Robolectric.buildActivity(FlipboardActivity::class.java).setup().get(), "tech", "test")
        home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val pager = home!!.get().findViewById<ViewPager2>(R.id.fragment_discovery_explore_view_pager)
        await { (pager.adapter?.itemCount ?: 0) > 0 }
        assertEquals(2, home!!.get().findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).displayedChild)
        assertEquals(2, pager.currentItem)
    }
}
