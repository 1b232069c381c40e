package app.topicheader

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import testing.await
import testing.next
import testing.tap
import testing.views

/** C.md J21: a topic space opened on the phone heads its feed with the topic: follow (never with invite; not signed in, it asks to sign in), the sub-tab chips, and the overflow to its info sheet. */
@RunWith(RobolectricTestRunner::class)
class TopicHeaderViewTest {
    private val user = FlipboardManager.instance.user

    @After
    fun unfollow() { user.getSectionByRemoteId("sstream/outdoors")?.let { user.unsubscribeSection(it, false, null, null, null) } }

    @Test
    fun headerFollowsTheTopicAndOpensItsTabs() {
        val app = RuntimeEnvironment.getApplication()
        val intent = SectionActivity.createIntent(app, "sstream/outdoors", "test", null, null, null, false)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        var header: TopicHeaderView? = null
        await { header = views(activity.window.decorView).filterIsInstance<TopicHeaderView>().firstOrNull(); header != null }
        assertEquals("#Outdoors", header!!.findViewById<TextView>(R.id.topic_header_tag).text.toString())
        val follow = header!!.findViewById<View>(R.id.topic_header_follow_button)
        assertEquals(View.VISIBLE, follow.visibility)
        assertEquals(View.GONE, header!!.findViewById<View>(R.id.topic_header_invite_button).visibility)
        // A reader who is not signed in is first asked to sign in to follow a topic.
        tap(follow.findViewById(R.id.follow_button_internal))
        await { activity.supportFragmentManager.findFragmentByTag("login") != null }
        (activity.supportFragmentManager.findFragmentByTag("login") as DialogFragment).dismiss()
        val chips = views(header!!.findViewById(R.id.topic_header_subsections_bar)).filter { it.id == R.id.topic_space_subsections_bar_title_text }
        assertEquals(listOf("Hiking", "Camping"), chips.map { (it as TextView).text.toString() })
        tap(chips[1])
        assertEquals("sstream/camping", next(SectionActivity::class.java).intent.getStringExtra("extra_section_id"))
        // Back on the topic, its overflow opens the topic's info sheet.
        tap(header!!.findViewById(R.id.topic_header_overflow_button))
        await { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.section_content_guide_header_title)?.text.toString() == "#Outdoors" }
    }
}
