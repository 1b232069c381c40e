/*
 * Shows a page where the signed-in user replaces the email on their "flipboard" account after
 * entering their password. The constructor inflates the layout and shows the current email. It
 * then wires text watchers that set an error on each field and enable the submit button only when
 * both fields are filled and free of errors. The button or the keyboard action sends the new email
 * and password to the API. A successful reply syncs accounts, may save a credential and finishes
 * the activity; a failed reply shows a toast and restores the button.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import rxextensions.applyLogging
import text.applySchedulers
import observers.EmptyConsumer
import sso.SsoFeature
import app.sso.SmartLockHelper
import app.prefs.ViewUtils

class ChangeEmailController(private val activity: FlipboardActivity) : GenericActivity.Page {
    override val title: String = activity.getString(R.string.change_email)
    override val pageName: String = "change_email"

    @SuppressLint("InflateParams")
    override val rootView = LayoutInflater.from(activity).inflate(R.layout.change_email, null)
    private val currentEmail: TextView = rootView.findViewById(R.id.change_email_current)
    private val newEmailLayout: TextInputLayout = rootView.findViewById(R.id.change_email_new_input_layout)
    private val newEmailInput: TextView = rootView.findViewById(R.id.change_email_new)
    private val passwordLayout: TextInputLayout = rootView.findViewById(R.id.change_email_password_input_layout)
    private val passwordInput: TextView = rootView.findViewById(R.id.change_email_password)
    private val submitButton: IconButton = rootView.findViewById(R.id.change_email_button)
    private val disabledBackgroundColor: Int = ViewUtils.getColor(activity, R.color.gray_medium)
    private val enabledBackgroundColor: Int = ViewUtils.getColor(activity, R.color.brand_red)
    private val enabledTextColor: Int = ViewUtils.getColor(activity, R.color.white)
    private val disabledTextColor: Int = ViewUtils.getColor(activity, R.color.white_30)
    /**
     * This is null when SsoFeature.isEnabled is false. In that case no credential is
     * saved after a successful change.
     */
    private val dialogHelper = if (SsoFeature.isEnabled(activity)) SmartLockHelper(activity) else null
    /**
     * Read once, when the page is built; the new-email validator compares against this snapshot.
     * It is null when there is no "flipboard" account, so the current-email label is empty and the
     * same-email rule can never match.
     */
    private val accountEmail = FlipboardManager.instance.user.getAccount("flipboard")?.email

    init {
        currentEmail.text = accountEmail

        val reasonRequired = activity.getString(R.string.fl_account_reason_required)
        val reasonInvalidEmail = activity.getString(R.string.fl_account_reason_invalid_email)
        newEmailInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val email = s.toString()
                newEmailLayout.error = when {
                    email.isBlank() -> reasonRequired
                    !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> reasonInvalidEmail
                    email == accountEmail -> reasonInvalidEmail // It's the same email
                    else -> null
                }
            }
        })
        passwordInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val password = s.toString()
                passwordLayout.error = if (password.isBlank()) {
                    reasonRequired
                } else {
                    null
                }
            }
        })

        // This watcher is added after the per-field validators, and TextView calls watchers in the
        // order they were added. So when it reads the error fields, they already reflect this
        // edit.
        val editWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val empty = newEmailInput.text.isBlank() || passwordInput.text.isBlank()
                updateSubmitEnabled(!empty && newEmailLayout.error == null && passwordLayout.error == null)
            }
        }
        newEmailInput.addTextChangedListener(editWatcher)
        passwordInput.addTextChangedListener(editWatcher)

        // Returning true consumes the keyboard action; when input is blank or has errors it
        // returns false, so Done or Enter falls back to default handling and nothing is sent.
        val actionListener = TextView.OnEditorActionListener { v, actionId, event ->
            val empty = newEmailInput.text.isBlank() || passwordInput.text.isBlank()
            val errorFree = newEmailLayout.error == null && passwordLayout.error == null
            val submit = !empty && errorFree && (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER))
            if (submit) {
                submitEmailChange()
            }
            submit
        }
        newEmailInput.setOnEditorActionListener(actionListener)
        passwordInput.setOnEditorActionListener(actionListener)

        submitButton.setOnClickListener {
            submitEmailChange()
        }

        // The button starts disabled because no watcher has run yet; only an edit that leaves both
        // fields valid enables it.
        updateSubmitEnabled(false)
    }

    private fun updateSubmitEnabled(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.setBackgroundTintColor(enabledBackgroundColor)
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.setBackgroundTintColor(disabledBackgroundColor)
        }
    }

    private fun submitEmailChange() {
        // The click listener and the editor action both call this method, so this check on the
        // button is the one gate shared by both paths.
        if (!submitButton.isClickable) {
            return
        }
        ViewUtils.hideKeyboard(rootView)
        submitButton.showLoading(activity.getString(R.string.updating_account))
        val password = passwordInput.text.toString()
        // The password is captured before the call so the same value reaches handleResponse for
        // saving the credential. The work happens in doOnNext and doOnError; subscribing with
        // EmptyConsumer only starts the request.
        FlipboardManager.instance.configProvider.apiService.updateUserEmail(newEmailInput.text.toString(), password)
                .applyLogging()
                .applySchedulers()
                .doOnNext { response -> handleResponse(response, password) }
                .doOnError { error -> handleError(error) }
                .subscribe(EmptyConsumer())
    }

    private fun handleResponse(response: UserInfo, password: String) {
        if (response.success) {
            (FlipboardManager.instance.user).syncAccounts(response.myServices)
            // The account is read again after syncAccounts so the username reflects the server's
            // reply; it falls back to screenName when the email is null.
            val account = FlipboardManager.instance.user.getAccount("flipboard")
            val username = account?.email ?: account?.screenName
            // A credential is saved only when the helper exists and a username is known; in that
            // branch the activity finishes only once saveCredential calls back.
            if (dialogHelper != null && username != null) {
                dialogHelper.saveCredential(activity, username, password) { finishActivity() }
            } else {
                finishActivity()
            }
        } else {
            // Message precedence: no network first, then a non-blank server message, then a
            // generic failure title.
            val errormessage = if (!FlipboardManager.instance.networkManager.isConnected) {
                activity.getString(R.string.network_not_available)
            } else if (response.errormessage != null && !response.errormessage.isBlank()) {
                response.errormessage
            } else {
                activity.getString(R.string.updateaccount_failed_title)
            }
            ViewUtils.showToast(activity, errormessage)
            submitButton.showContent()
        }
    }

    private fun handleError(error: Throwable) {
        // The error is not shown to the user; the button only returns to its normal content so the
        // form can be sent again.
        submitButton.showContent()
    }

    private fun finishActivity() {
        activity.finish()
    }
}
