package flipboard.activities

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import testing.StandIn
import testing.await
import testing.next
import testing.openProfileTab
import testing.signInAsNewAccount

/** A.md A16: opening a Bluesky feed without its account asks for the Bluesky login; the account is then connected. */
@RunWith(RobolectricTestRunner::class)
class ServiceLoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun signOut() = FlipboardManager.instance.resetUserByFlap()

    @Test
    fun blueskyFormConnectsTheAccount() {
        val user = signInAsNewAccount("Sky Reader")
        SectionLauncher.fromSectionId("bluesky").start(openProfileTab(), "test")
        val login = next(ServiceLoginActivity::class.java)
        val name = login.findViewById<EditText>(R.id.service_login_native_username_or_email)
        val password = login.findViewById<EditText>(R.id.service_login_native_password)
        val button = login.findViewById<IconButton>(R.id.service_login_native_login_button)
        name.setText("sky.bsky.example")
        // A blank password is required, and the button stays off
        password.setText(" ")
        assertEquals(app.getString(R.string.fl_account_reason_required), login.findViewById<TextInputLayout>(R.id.service_login_native_password_input_layout).error)
        assertFalse(button.isEnabled)
        // Not an app password: asked first
        password.setText("my-main-password")
        button.performClick()
        val check = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(check.isShowing)
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { login.isFinishing }
        assertTrue(FlipboardManager.instance.user.findAccount("bluesky") != null)
        assertTrue(synchronized(StandIn.server.store) { StandIn.server.store.user(user.uid)!!.services.containsKey("bluesky") })
    }
}
