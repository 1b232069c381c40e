package app.community

import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import testing.await
import testing.loadedSection
import testing.signInAs
import testing.signOut

/** C.md J20: joining a community group asks for a name and a bio, saves the profile, then joins at the server. */
@RunWith(RobolectricTestRunner::class)
class CommunityJoinFormTest {
    private val store = StandIn.server.store

    @After
    fun undo() {
        synchronized(store) {
            store.magazines.getValue("502").members.remove(1002L)
            store.users.getValue(1002L).description = "Reads everything about trains."
        }
        signOut()
    }

    @Test
    fun completeTheProfileAndJoin() {
        signInAs("sam@example.com", "password2")
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        var joined = false
        val form = CommunityJoinForm(host, loadedSection("flipboard/magazine/502", "magazine"), "feed") { joined = true }
        host.setContentView(form.view)
        val join = form.view.findViewById<View>(R.id.community_group_join_button)
        val bio = form.view.findViewById<EditText>(R.id.community_group_join_bio_edit_text)

        bio.setText(" ")
        assertFalse(join.isEnabled)
        assertEquals(host.getString(R.string.fl_account_reason_required), form.view.findViewById<TextInputLayout>(R.id.community_group_join_bio_text_input).error)

        bio.setText("Trains, and now photos.")
        join.performClick()
        await { joined }
        synchronized(store) {
            assertEquals("Trains, and now photos.", store.users.getValue(1002L).description)
            assert(1002L in store.magazines.getValue("502").members)
        }
    }
}
