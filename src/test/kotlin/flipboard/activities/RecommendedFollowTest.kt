package flipboard.activities

import android.view.View
import auth.AuthManager
import flipboard.core.R
import flipboard.gui.TopicTagView
import io.branch.referral.Branch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.await
import testing.views
import testing.next

/** A.md A11: after an invite link, the first launch ends on "Follow <first name>"; Follow adds the inviter's section, Skip drops it. */
@RunWith(RobolectricTestRunner::class)
class RecommendedFollowTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The stand-in Branch keeps the link for the whole run: later tests open the app without one. */
    @After
    fun forgetLink() = Branch.getAutoInstance(app).latestReferringParams.let { p -> p.keys().asSequence().toList().forEach { p.remove(it) } }

    @Test
    fun inviteLinkLeadsToFollowOrSkip() {
        // The app was opened by an invite link: Branch holds its referring params.
        Branch.getAutoInstance(app).latestReferringParams.put("remote_id", "sstream/a11").put("section_title", "Invited")
            .put("from_user", "flipboard/user/77").put("from_user_id", "77").put("from_user_name", "Ann Lee")
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        next(FirstLaunchCoverActivity::class.java).findViewById<View>(R.id.first_launch_get_started_button).performClick()
        val picker = next(TopicPickerActivity::class.java)
        lateinit var topics: List<TopicTagView>
        await { views(picker.window.decorView).filterIsInstance<TopicTagView>().also { topics = it }.size >= 4 }
        topics.drop(1).take(3).forEach { it.performClick() }
        picker.findViewById<View>(R.id.topic_picker_continue_button).performClick()

        val follow = next(RecommendedFollowActivity::class.java)
        assertEquals("Ann Lee", follow.userTitleView.text)
        assertTrue(follow.followPropositionView.text.contains("Ann"))
        assertNotNull(follow.avatarView.drawable)
        follow.followButton.performClick()
        assertEquals(2, shadowOf(follow).resultCode)
        assertTrue(AuthManager.getTopics().any { it.remoteid == "flipboard/user/77" })
        follow.skipButton.performClick()
        assertFalse(AuthManager.getTopics().any { it.remoteid == "flipboard/user/77" })
        assertFalse(follow.isFinishing)
    }
}
