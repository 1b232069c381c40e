package flipboard.gui

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testing.await
import testing.signInAs
import testing.signOut

/** B.md B5: Follow subscribes the reader to the button's section; Following asks, then unfollows. */
@RunWith(RobolectricTestRunner::class)
class FollowButtonTest {
    @After
    fun undo() = signOut()

    @Test
    fun followThenUnfollowATopic() {
        signInAs("sam@example.com", "password2")
        val user = FlipboardManager.instance.user
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val button = FollowButton(host)
        host.setContentView(button)
        val follow = button.findViewById<TextView>(R.id.follow_button_internal)
        assertEquals("Follow", follow.text.toString())

        // No section yet: a tap changes nothing.
        follow.performClick()
        val science = Section("sstream/science", "topic", "Science", "flipboard", null, false)
        assertFalse(user.isFollowing(science))

        button.setSection(science)
        follow.performClick()
        await { user.isFollowing(science) }
        await { button.findViewById<View>(R.id.following_button_internal).isShown }
        button.findViewById<View>(R.id.following_button_internal).performClick()
        var dialog: AlertDialog? = null
        await { dialog = ShadowDialog.getLatestDialog() as? AlertDialog; dialog?.isShowing == true }
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { !user.isFollowing(science) }
    }
}
