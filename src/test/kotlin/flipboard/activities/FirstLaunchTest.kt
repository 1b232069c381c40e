package flipboard.activities

import android.view.View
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
import flipboard.home.TabletTocActivity
import testing.views
import testing.next

/** A.md §0, A9, A10 and D.md B3: the launcher opens the cover, Continue the topic picker, three topics the home. */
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
        val picker = next(TopicPickerActivity::class.java)
        // The topics come from the server's recommended boards; Continue is off until three are picked.
        val topics = waitFor { views(picker.window.decorView).filterIsInstance<TopicTagView>().takeIf { it.size >= 3 } }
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
    }
}
