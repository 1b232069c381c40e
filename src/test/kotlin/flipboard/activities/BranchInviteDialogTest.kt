package flipboard.activities

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import io.branch.referral.Branch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import testing.await
import testing.next

/** A.md A12: a section opened from an invite link asks to follow the topic and the inviter; Follow follows the checked ones. */
@RunWith(RobolectricTestRunner::class)
class BranchInviteDialogTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The stand-in Branch keeps the link for the whole run: later tests open the app without one. */
    @After
    fun forgetLink() = Branch.getAutoInstance(app).latestReferringParams.let { p -> p.keys().asSequence().toList().forEach { p.remove(it) } }

    @Test
    fun followsTheCheckedSections() {
        Branch.getAutoInstance(app).latestReferringParams.put("remote_id", "sstream/a12").put("section_title", "Gardens")
            .put("from_user", "flipboard/user/88").put("from_user_id", "88").put("from_user_name", "Bo Ray")
        val manager = FlipboardManager.instance
        manager.markFirstLaunchDone()
        // The invite link's launch intent: home, then the section the link names.
        Robolectric.buildActivity(LaunchActivity::class.java, LaunchActivity.createLaunchIntent(app, "branch_deep_link", "sstream/a12")).setup()
        next(HomeCarouselActivity::class.java)
        next(SectionActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val follow = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        dialog.listView.performItemClick(null, 0, 0)
        assertTrue(follow.isEnabled)
        dialog.listView.performItemClick(null, 1, 1)
        assertFalse(follow.isEnabled)
        dialog.listView.performItemClick(null, 1, 1)
        follow.performClick()
        await { manager.user.isFollowing(manager.user.getSectionById("flipboard/user/88")) }
        assertFalse(manager.user.isFollowing(manager.user.getSectionById("sstream/a12")))
    }
}
