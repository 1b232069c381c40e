package flipboard.space

import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.await
import testing.tap
import testing.views

/** A.md C5: a followed topic whose feed names sub-tabs is a topic space in the home carousel; a tab tap shows that tab's feed. */
@RunWith(RobolectricTestRunner::class)
class TopicSpaceControllerTest {
    private val user = FlipboardManager.instance.user
    private val space = Section("sstream/outdoors", "topic", "Outdoors", "flipboard", null, false)

    @After
    fun unfollow() { user.unsubscribeSection(space, false, null, null, null) }

    @Test
    fun subTabsFromTheFeedSwitchTheSection() {
        val app = RuntimeEnvironment.getApplication()
        FlipboardManager.instance.markFirstLaunchDone()
        await { user.sections.isNotEmpty() }
        user.addAndSubscribeSection(space, false, false, null, null, null)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val pager = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
        val pages = pager.adapter as HomeCarouselAdapter
        await { (0 until pages.count).any { pages.getSectionAt(it)?.remoteId == "sstream/outdoors" } }
        val index = (0 until pages.count).first { pages.getSectionAt(it)?.remoteId == "sstream/outdoors" }
        // The space's page asks for its feed's tabs with a refresh of its own, which is skipped while another is in flight.
        await { !pages.getSectionAt(index)!!.isUpdating }
        pager.setCurrentItem(index, false)
        val controller = pages.getPageViewAt(pager.currentItem) as TopicSpaceController
        val bar = controller.getTopicSpaceView().findViewById<TopicSpaceSubsectionsBar>(R.id.topic_space_subsections_bar)
        var tabs = emptyList<TextView>()
        await { tabs = views(bar).filter { it.id == R.id.topic_space_subsections_bar_title_text }.map { it as TextView }; tabs.size == 2 }
        assertEquals(listOf("Hiking", "Camping"), tabs.map { it.text.toString() })
        await { controller.getCurrentSection()?.remoteId == "sstream/hiking" }
        tap(tabs[1])
        assertEquals("sstream/camping", controller.getCurrentSection()?.remoteId)
        // The shown tab again keeps its feed (it only scrolls back to the top).
        val container = controller.getTopicSpaceView().findViewById<ViewGroup>(R.id.topic_space_section_container)
        val feed = container.getChildAt(0)
        tabs[1].performClick()
        assertSame(feed, container.getChildAt(0))
    }
}
