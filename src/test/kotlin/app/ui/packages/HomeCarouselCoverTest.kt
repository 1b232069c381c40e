package app.ui.packages

import android.view.View
import android.widget.TextView
import flipboard.activities.DetailActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpaceController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.await
import testing.tap

/** C.md J25: a followed profile's home-carousel page opens on the cover card; tapping its main story opens it. */
@RunWith(RobolectricTestRunner::class)
class HomeCarouselCoverTest {
    @Test
    fun profilePageShowsCoverCardAndOpensMainStory() {
        val app = RuntimeEnvironment.getApplication()
        val manager = FlipboardManager.instance
        manager.markFirstLaunchDone()
        await { manager.user.sections.isNotEmpty() }
        // Kim's profile: the photos flipped into her magazine, newest first
        val profile = Section("flipboard/user/1003", "profile", "Kim Nakamura", "flipboard", null, false)
        manager.user.addAndSubscribeSection(profile, false, false, null, null, null)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val pager = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
        val pages = pager.adapter as HomeCarouselAdapter
        await { pages.count == 3 }
        pager.setCurrentItem(1, false)
        val page = (pages.getPageViewAt(1) as TopicSpaceController).getTopicSpaceView()
        await { page.findViewById<View>(R.id.package_item_home_carousel_cover_main_item) != null }
        assertEquals("Lighthouse at golden hour", page.findViewById<TextView>(R.id.package_item_home_carousel_cover_main_title).text.toString())
        for (side in listOf(R.id.package_item_home_carousel_cover_left_item, R.id.package_item_home_carousel_cover_right_item)) {
            assertTrue(page.findViewById<View>(side).findViewById<TextView>(R.id.package_item_home_carousel_small_item_title).text.isNotEmpty())
        }
        tap(page.findViewById(R.id.package_item_home_carousel_cover_main_item))
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, opened.component!!.className)
        assertEquals("flipboard/user/1003", opened.getStringExtra("extra_section_id"))
        val main = profile.items.first { it.id == opened.getStringExtra("extra_current_item") }
        assertEquals("Lighthouse at golden hour", main.title)
    }
}
