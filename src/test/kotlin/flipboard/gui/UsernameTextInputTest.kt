package flipboard.gui

import android.os.Looper
import android.widget.EditText
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.StandIn

/** B.md B14: the profile's username field checks the rules locally, then asks the server whether the name is free. */
@RunWith(RobolectricTestRunner::class)
class UsernameTextInputTest {
    @Test
    fun localRulesThenServerAvailability() {
        val server = StandIn.pointAppAtServer()
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        activity.setContentView(R.layout.edit_profile)
        val field = activity.findViewById<UsernameTextInput>(R.id.edit_profile_username_text_input)
        val text = activity.findViewById<EditText>(R.id.edit_profile_username_edit_text)
        fun settle(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        val checks = { synchronized(server.store.requests) { server.store.requests.count { "checkUsername" in it } } }
        val before = checks()

        text.setText("ab")
        assertEquals(activity.getString(R.string.fl_account_reason_too_short), field.error)
        text.setText("bad-name")
        assertEquals(activity.getString(R.string.fl_account_reason_invalid_characters), field.error)
        assertFalse(field.hasValidInput)

        text.setText("dana")
        assertEquals(activity.getString(R.string.fl_account_username_status_checking), field.helperText)
        settle { field.error != null }
        assertEquals(activity.getString(R.string.fl_account_reason_taken), field.error)
        assertFalse(field.hasValidInput)

        text.setText("river_reader")
        settle { field.hasValidInput }
        assertEquals(activity.getString(R.string.fl_account_username_status_available), field.helperText)
        assertEquals(before + 2, checks())
    }
}
