/*
 * Lets the user change the account password by entering the current and a new one. Per-field
 * watchers set error messages as the user types, and a shared watcher enables submit only when
 * both fields are non-blank and error-free. Submitting by button or keyboard calls the
 * change-password API on an IO thread and handles the reply on the main thread. It then either
 * finishes the activity, after saving the credential through Smart Lock when available, or shows a
 * toast and restores the button.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.prefs.ViewUtils
import sso.SsoFeature
import app.sso.SmartLockHelper
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import observers.EmptyConsumer
import text.observeOnMain
import text.subscribeOnIo

class UpdatePasswordPage(private val activity: FlipboardActivity) : GenericActivity.Page {

    /**
     * Inflated with no parent, so no parent layout params are applied; the lint warning about that
     * is suppressed.
     */
    @SuppressLint("InflateParams")
    override val view = LayoutInflater.from(activity).inflate(R.layout.update_password, null)
    override val title = activity.getString(R.string.update_password)
    override val pageKey = "update_password"

    private val existingInputLayout: TextInputLayout = view.findViewById(R.id.update_password_existing_input_layout)
    private val existingInput: EditText = view.findViewById(R.id.update_password_existing)
    private val newInputLayout: TextInputLayout = view.findViewById(R.id.update_password_new_input_layout)
    private val newInput: EditText = view.findViewById(R.id.update_password_new)
    private val submitButton: IconButton = view.findViewById(R.id.update_password_button)

    private val grayColor = ViewUtils.getColor(activity, R.color.gray_medium)
    private val redColor = ViewUtils.getColor(activity, R.color.brand_red)
    private val whiteColor = ViewUtils.getColor(activity, R.color.white)
    private val white30Color = ViewUtils.getColor(activity, R.color.white_30)
    /**
     * Null when the SSO feature is off; in that case a successful change finishes the activity
     * without saving credentials.
     */
    private val dialogHelper = if (SsoFeature.isEnabled(activity)) SmartLockHelper(activity) else null

    init {
        val requiredMessage = activity.getString(R.string.fl_account_reason_required)
        // Formatted once at construction, while the length check below reads the config minimum
        // again on each text change.
        val lengthMessage = activity.getString(R.string.password_minimum_length_info_format, ConfigLoader.getConfig().passwordMinLength)

        existingInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val s = s.toString()
                existingInputLayout.error = if (s.isBlank()) {
                    requiredMessage
                } else {
                    null
                }
            }
        })

        newInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val s = s.toString()
                // With a minimum of 8, blank input gives the required message, "abc12" gives the
                // length message, and "abcdefgh" clears the error.
                newInputLayout.error = when {
                    s.isBlank() -> requiredMessage
                    s.length < ConfigLoader.getConfig().passwordMinLength -> lengthMessage
                    else -> null
                }
            }
        })

        // Added to each input after that input's own error watcher, so it runs after them and sees
        // the errors they just set; in the reverse order it would judge stale errors.
        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                var enabled = !existingInput.text.isBlank() && !newInput.text.isBlank()
                enabled = enabled && existingInputLayout.error == null && newInputLayout.error == null
                setSubmitEnabled(enabled)
            }
        }

        existingInput.addTextChangedListener(watcher)
        newInput.addTextChangedListener(watcher)

        val listener = TextView.OnEditorActionListener(this::onEditorAction)
        existingInput.setOnEditorActionListener(listener)
        newInput.setOnEditorActionListener(listener)

        submitButton.setOnClickListener(this::onSubmitClick)

        // Starts disabled because both fields begin empty and no watcher has run yet.
        setSubmitEnabled(false)
    }

    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val submit = actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)

        // Checks only the error state; submit then returns early if the button is disabled, which
        // covers blank fields with no error set yet.
        if (submit && existingInputLayout.error == null && newInputLayout.error == null) {
            submit()
            return true
        }

        return false
    }

    private fun onSubmitClick(v: View) {
        submit()
    }

    private fun submit() {
        // Guards both entry points, so a disabled button blocks the request whether it came from a
        // click or the keyboard.
        if (!submitButton.isEnabled || !submitButton.isClickable) {
            return
        }

        submitButton.showLoading(activity.getString(R.string.updating_account))

        val newPassword = newInput.text.toString()

        val observable = FlipboardManager.instance.configProvider.apiService
                .changePassword(existingInput.text.toString(), newPassword)
        observable.subscribeOnIo().observeOnMain()
                .doOnNext { response: FlipboardBaseResponse ->
                    if (response.success) {
                        // update the password in Smart Lock
                        ViewUtils.hideKeyboard(newInput)
                        // Uses the account's email as the Smart Lock username, falling back to its
                        // screen name; with neither, the credential is not saved.
                        val account = FlipboardManager.instance.user.findAccount("flipboard")
                        val username = account?.email ?: account?.screenName
                        val helper = dialogHelper

                        // finish is called asynchronously if Smart Lock is used
                        if (helper != null && username != null) {
                            helper.saveCredential(activity, username, newPassword) {
                                activity.finish()
                            }
                        } else {
                            activity.finish()
                        }
                    } else {
                        var errorMessage: String? = response.errormessage

                        // A lost connection overrides any server message; otherwise a null or
                        // blank server message is replaced by a generic failure text, so
                        // errorMessage is non-null by the toast.
                        if (!FlipboardManager.instance.networkManager.isConnected()) {
                            errorMessage = activity.getString(R.string.network_not_available)
                        } else if (errorMessage == null || errorMessage.isBlank()) {
                            errorMessage = activity.getString(R.string.updateaccount_failed_title)
                        }

                        ViewUtils.showToast(activity, errorMessage!!)
                        submitButton.showContent()
                    }
                }
                .doOnError {
                    // Restores the button so the user can retry after the request fails.
                    submitButton.showContent()
                }
                .subscribe(EmptyConsumer())
    }

    /**
     * Sets both the enabled state and the colors: white text on red when enabled, translucent
     * white on gray when disabled.
     */
    private fun setSubmitEnabled(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(whiteColor)
            submitButton.setBackgroundTintColor(redColor)
        } else {
            submitButton.setTextColor(white30Color)
            submitButton.setBackgroundTintColor(grayColor)
        }
    }

}
