package flipboard.activities

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import testing.StandIn
import testing.await
import testing.next
import testing.openAccountSettings
import testing.signInAsNewAccount
import testing.tap
import testing.tapRow

/**
 * A.md A6 (change the account's email) and A7 (change its password), from the account settings; C.md J18 (the changed
 * password is saved through Credential Manager and offered at the next login).
 */
@RunWith(RobolectricTestRunner::class)
class GenericActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = StandIn.server.store

    @After
    fun signOut() = FlipboardManager.instance.resetUserByFlap()

    private fun openPage(realName: String, row: Int): GenericActivity {
        val settings = openAccountSettings(realName)
        tapRow(settings.window.decorView, app.getString(row))
        return next(GenericActivity::class.java)
    }

    @Test
    fun changeEmailWithThePassword() {
        val user = signInAsNewAccount("Eve Mail")
        val page = openPage("Eve Mail", R.string.change_email)
        assertEquals(user.email, page.findViewById<TextView>(R.id.change_email_current).text.toString())
        val newEmail = page.findViewById<EditText>(R.id.change_email_new)
        val password = page.findViewById<EditText>(R.id.change_email_password)
        val submit = page.findViewById<IconButton>(R.id.change_email_button)
        // The same email is no change
        newEmail.setText(user.email)
        password.setText("password9")
        assertEquals(app.getString(R.string.fl_account_reason_invalid_email), page.findViewById<TextInputLayout>(R.id.change_email_new_input_layout).error)
        assertFalse(submit.isEnabled)
        // A wrong password: the server's message, the email stays
        newEmail.setText("eve.new@example.com")
        password.setText("wrong")
        submit.performClick()
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(user.email, synchronized(store) { store.user(user.uid)!!.email })
        password.setText("password9")
        submit.performClick()
        await { page.isFinishing }
        assertEquals("eve.new@example.com", synchronized(store) { store.user(user.uid)!!.email })
        assertEquals("eve.new@example.com", FlipboardManager.instance.user.getAccount("flipboard")!!.email)
    }

    @Test
    fun updatePasswordThenLoginWithTheSavedOne() {
        val user = signInAsNewAccount("Pat Word")
        val page = openPage("Pat Word", R.string.update_password)
        val old = page.findViewById<EditText>(R.id.update_password_existing)
        val new = page.findViewById<EditText>(R.id.update_password_new)
        val submit = page.findViewById<IconButton>(R.id.update_password_button)
        // Done on the keyboard with both fields empty sends nothing (the one change below is the only request)
        new.onEditorAction(EditorInfo.IME_ACTION_DONE)
        old.setText("password9")
        // Shorter than the config's minimum: the hint, and no submit
        new.setText("abc")
        assertEquals(app.getString(R.string.password_minimum_length_info_format, 6), page.findViewById<TextInputLayout>(R.id.update_password_new_input_layout).error)
        assertFalse(submit.isEnabled)
        new.setText("better-secret")
        submit.performClick()
        await { page.isFinishing }
        assertEquals("better-secret", synchronized(store) { store.user(user.uid)!!.password })
        assertEquals(1, synchronized(store.requests) { store.requests.count { it == "POST /v1/flipboard/changePassword/${user.uid}" } })
        // C.md J18: the new password went to the device's password store; the next login takes it from there
        FlipboardManager.instance.resetUserByFlap()
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, AccountLoginActivity.createIntent(app, true, false, "settings")).setup().get()
        tap(login.findViewById(R.id.account_login_email_button))
        await { login.isFinishing }
        assertEquals(user.uid.toString(), FlipboardManager.instance.user.uid)
    }
}
