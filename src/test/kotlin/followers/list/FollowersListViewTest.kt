package followers.list

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.await
import testing.signInAs
import testing.signOut
import testing.views

/** B.md B59: the followers sheet of a profile counts and lists its followers; a profile nobody follows shows the empty state. */
@RunWith(RobolectricTestRunner::class)
class FollowersListViewTest {
    @After
    fun undo() = signOut()

    private fun sheet(host: FlipboardActivity, uid: String): View {
        val followers = FollowersListView(host, uid)
        BottomSheetDialog(host).apply { setContentView(followers.view) }.show()
        return followers.view
    }

    @Test
    fun followersOfAProfile() {
        // Sam follows Dana in the server's data.
        signInAs("dana@example.com", "password1")
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()

        val dana = sheet(host, "1001")
        await { views(dana).filterIsInstance<TextView>().any { it.text.toString() == "Sam Ortiz" && it.isShown } }
        await { dana.findViewById<TextView>(R.id.followers_list_count_flipboard_profile).text.startsWith("1 ") }

        val kim = sheet(host, "1003")
        await { kim.findViewById<View>(R.id.followers_list_empty_state_container).visibility == View.VISIBLE }
        assertEquals(host.getString(R.string.follow_someone_else_empty_followers_list), kim.findViewById<TextView>(R.id.followers_list_empty_state_title).text.toString())
    }
}
