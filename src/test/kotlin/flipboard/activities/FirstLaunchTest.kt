package flipboard.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import android.widget.TextView
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.home.TabletTocActivity
import org.robolectric.shadows.ShadowDialog
import testing.await
import testing.views
import testing.next
import testing.nextScreen

/**
 * A.md §0, A9, A10 and D.md B3: the launcher opens the cover, Continue the topic picker, three topics the home; a later
 * launch opens the home carousel on the cover stories, filled from the chosen topics.
 */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun <T> waitFor(what: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun coverThenTopicPickerThenHome() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val cover = next(FirstLaunchCoverActivity::class.java)
        cover.findViewById<View>(R.id.first_launch_get_started_button).performClick()
        val pickerScreen = nextScreen(TopicPickerActivity::class.java)
        val picker = pickerScreen.get()
        // The topics come from the server's recommended boards; Continue is off until three are picked.
        waitFor { views(picker.window.decorView).filterIsInstance<TopicTagView>().takeIf { it.size >= 3 } }
        // Left and come back to (Log in, then Back), the picker shows each topic once
        pickerScreen.pause().stop().restart().resume()
        val list = picker.findViewById<RecyclerView>(R.id.topic_picker_list)
        await { !list.hasPendingAdapterUpdates() && views(list).filterIsInstance<TopicTagView>().size >= 3 }
        val topics = views(list).filterIsInstance<TopicTagView>()
        assertEquals(topics.map { it.text.toString() }.distinct(), topics.map { it.text.toString() })
        val continueButton = picker.findViewById<View>(R.id.topic_picker_continue_button)
        assertTrue(!continueButton.isEnabled)
        topics.take(3).forEach { it.performClick() }
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()
        // The chosen topics become the user's sections; once their feeds load, the home's table of contents opens.
        val home = waitFor { shadowOf(app).peekNextStartedActivity() }
        assertEquals(TabletTocActivity::class.java.name, home.component!!.className)
        val sections = FlipboardManager.instance.user.sections.map { it.remoteId }
        assertEquals(3, sections.count { it.startsWith("sstream/") })
        // The cover stories finished with content: no "Something went wrong" dialog
        val failed = app.getString(R.string.first_launch_failed_title)
        assertTrue(ShadowDialog.getShownDialogs().none { d -> views(d.window!!.decorView).any { (it as? TextView)?.text == failed } })
        // The finished picker, destroyed as the system would, takes its "Building your feed" dialog with it
        assertTrue(picker.isFinishing)
        pickerScreen.pause().stop().destroy()
        val building = app.getString(R.string.building_your_flipboard)
        val shown = ShadowDialog.getShownDialogs().filter { d -> views(d.window!!.decorView).any { (it as? TextView)?.text?.toString() == building } }
        assertTrue(shown.isNotEmpty() && shown.none { it.isShowing })

        // A later launch: the carousel's first page is the cover stories, with their title and the chosen topics' stories
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val carousel = next(HomeCarouselActivity::class.java)
        val pages = carousel.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager).adapter as HomeCarouselAdapter
        await { pages.getSectionAt(0)?.items?.isNotEmpty() == true }
        assertEquals("COVER STORIES", pages.getTitle(0))
        val firstStory = pages.getSectionAt(0)!!.items.first { it.title != null }.title
        await { views(carousel.window.decorView).any { it is TextView && it.isShown && it.text.toString() == firstStory } }
    }
}
