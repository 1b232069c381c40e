package flipboard.gui.board

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import app.settings.ItemDisplayModeFragment
import flipboard.activities.DetailActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.section.SectionPageCoverView
import flipboard.gui.section.item.FeedItemView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpaceController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.await
import testing.next
import testing.signInAs
import testing.signOut
import testing.tap
import testing.views

/** B.md B20, B1, B2: a later launch goes from the launcher to the home, its bottom tabs and its carousel. */
@RunWith(RobolectricTestRunner::class)
class HomeCarouselActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun firstLaunchDone() = FlipboardManager.instance.markFirstLaunchDone()

    @After
    fun undo() {
        ItemDisplayModeFragment.customTabsEnabled = true
        signOut()
    }

    private fun launchHome(sectionIdToOpen: String? = null): HomeCarouselActivity {
        Robolectric.buildActivity(LaunchActivity::class.java, LaunchActivity.createLaunchIntent(app, "test", sectionIdToOpen)).setup()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
    }

    /** B20: the home opens the section the launch names on top of itself. */
    @Test
    fun launcherOpensHomeAndTheNamedSection() {
        val home = launchHome("auth/flipboard/coverstories")
        assertTrue(!home.isFinishing)
        val onTop = shadowOf(app).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, onTop.component!!.className)
        assertEquals("auth/flipboard/coverstories", onTop.getStringExtra("extra_section_id"))
    }

    /** B1: each tab tap flips to its page, which lays out; Back goes to Home. Signed out, the profile offers sign-up. */
    @Test
    fun bottomTabsSwitchPagesAndBackGoesHome() {
        val home = launchHome()
        val flipper = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
        val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
        assertEquals(5, tabs.childCount)
        for (tab in 0 until tabs.childCount) {
            tap(tabs.getChildAt(tab))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(tab, flipper.displayedChild)
        }
        val signUp = home.findViewById<TextView>(R.id.profile_anonymous_signup_button)
        assertEquals(app.getString(R.string.sign_up_button), signUp.text.toString())
        tabs.getChildAt(1).performClick()
        assertEquals("bottom_nav_page_toc", home.screenName)
        home.onBackPressed()
        assertEquals(0, flipper.displayedChild)
    }

    /** B2: the carousel starts on Cover Stories, then the user's favourites, the create page last; Edit Home opens its sheet. */
    @Test
    fun carouselStartsOnCoverStories() {
        // The reader's home, as a first launch with three topics leaves it (each follow goes first).
        listOf("Science", "Travel", "News").forEach { title ->
            FlipboardManager.instance.user.addAndSubscribeSection(Section("sstream/${title.lowercase()}", "topic", title, "flipboard", null, false), false, false, "test", null, null)
        }
        val home = launchHome()
        await { home.screenName != null }
        assertEquals("auth/flipboard/coverstories", home.screenName)
        val pages = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager).adapter as HomeCarouselAdapter
        assertEquals("auth/flipboard/coverstories", pages.getSectionAt(0)?.remoteId)
        assertEquals(null, pages.getSectionAt(pages.createBoardIndex))
        // Its first page's masthead, the section's title, lies below the carousel's title bar.
        var title: TextView? = null
        await { title = views(home.window.decorView).filterIsInstance<SectionPageCoverView>().firstOrNull { it.isShown }?.let { views(it).filterIsInstance<TextView>().single() }; title != null }
        assertTrue(IntArray(2).also { title!!.getLocationInWindow(it) }[1] >= home.findViewById<View>(R.id.home_carousel_header_wrapper).bottom)
        // Edit Home opens the sheet of the sections on the home, a row each with its drag handle.
        tap(home.findViewById(R.id.home_carousel_header_edit_home))
        shadowOf(Looper.getMainLooper()).idle()
        val rows = views(ShadowDialog.getLatestDialog().window!!.decorView).filter { it.id == R.id.favorites_reorder_item_title_text && it.isShown && it.height > 0 }
        assertEquals(listOf("News", "Travel", "Science"), rows.map { (it as TextView).text.toString() })
        assertTrue(rows.all { (it.parent as View).findViewById<View>(R.id.favorites_reorder_icon).height > 0 })
    }

    /** B2: signed in while the home is open (as from the profile tab), the cover page shows the account's cover stories; its first opens in the item screen. */
    @Test
    fun coverPageFollowsTheSignedInAccount() {
        ItemDisplayModeFragment.customTabsEnabled = false
        val pages = launchHome().findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager).adapter as HomeCarouselAdapter
        await { pages.getPageViewAt(0) != null }
        // Sam follows Dana: his cover stories are her flips.
        signInAs("sam@example.com", "password2")
        var story: View? = null
        await {
            val page = (pages.getPageViewAt(0) as? TopicSpaceController)?.getTopicSpaceView()?.takeIf { pages.getSectionAt(0) === FlipboardManager.instance.user.coverStories }
            story = page?.let { views(it).firstOrNull { v -> v is FeedItemView && v.isShown && v.hasOnClickListeners() } }
            story != null
        }
        story!!.performClick()
        assertFalse(next(DetailActivity::class.java).isFinishing)
    }
}
