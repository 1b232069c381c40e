package app.topicheader

import android.view.View
import android.widget.TextView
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
import testing.await
import testing.next
import testing.views

/** C.md J21: a topic space opened on the phone heads its feed with the topic: follow (never with invite), and the sub-tab chips. */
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
        follow.performClick()
        await { user.getSectionByRemoteId("sstream/outdoors") != null }
        val chips = views(header!!.findViewById(R.id.topic_header_subsections_bar)).filter { it.id == R.id.topic_space_subsections_bar_title_text }
        assertEquals(listOf("Hiking", "Camping"), chips.map { (it as TextView).text.toString() })
        chips[1].performClick()
        assertEquals("sstream/camping", next(SectionActivity::class.java).intent.getStringExtra("extra_section_id"))
    }
}
