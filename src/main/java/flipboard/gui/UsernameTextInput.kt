package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import androidx.annotation.StringRes
import com.jakewharton.rxbinding4.widget.textChanges
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import observers.EmptyConsumer
import text.observeOnMain
import text.subscribeOnIo

class UsernameTextInput(context: Context, attrs: AttributeSet) : TextInputLayout(context, attrs) {
  companion object {
    /**
     * Returns a Pattern which only matches on strings consisting exclusively of letters, digits, and underscores between 3 and 15 characters long.
     */
    private val strictUsernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")

    /**
     * Returns a Pattern which only matches on strings consisting exclusively of letters, digits, and underscores between 1 and 15 characters long.
     */
    val looseUsernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

    /**
     * Returns true if the username is not blank and matches [strictUsernamePattern].
     */
    private fun isValidUsername(username: CharSequence): Boolean {
      return username.isNotBlank() && strictUsernamePattern.matcher(username).matches()
    }
  }

  /**
   * Revalidates at once, so toggling this updates the message and listeners without waiting for
   * the next edit.
   */
  var allowEmptyInput = false
    set(value) {
      field = value
      validateCurrentInput()
      onStateChanged()
    }

  /**
   * Result of the most recent validation of the current input.
   */
  var hasValidInput = true
    private set

  var onStateChanged: () -> Unit = {}

  private var lastResponse: CheckUsernameResponse? = null

  /**
   * With isNeutral the text is shown as helper text and any error is cleared, whatever isValid
   * says.
   */
  private fun showValidationResult(isValid: Boolean, @StringRes result: Int, isNeutral: Boolean = false) {
    if (isValid || isNeutral) {
      helperText = context.getString(result)
      error = null
    } else {
      helperText = null
      error = context.getString(result)
    }
  }

  /**
   * Order matters: the user's current username passes before any length or character check, and a
   * server answer counts only after the local checks pass and only if it names this exact text.
   */
  private fun validateCurrentInput(): Boolean {
    val current = editText?.text?.toString().orEmpty()
    val lastResponse = lastResponse
    val isValid: Boolean
    if (current == FlipboardManager.instance.user.getAccountUsername("flipboard")) {
      isValid = true
      showValidationResult(true, R.string.fl_account_username_status_current)
    } else if (current.isEmpty()) {
      if (allowEmptyInput) {
        isValid = true
        showValidationResult(true, R.string.optional)
      } else {
        isValid = false
        showValidationResult(false, R.string.fl_account_reason_required)
      }
    } else if (current.length < 3) {
      isValid = false
      showValidationResult(false, R.string.fl_account_reason_too_short)
    } else if (current.length > 15) {
      isValid = false
      showValidationResult(false, R.string.fl_account_reason_too_long)
    } else if (!isValidUsername(current)) {
      isValid = false
      showValidationResult(false, R.string.fl_account_reason_invalid_characters)
    } else if (lastResponse != null && current == lastResponse.username) {
      if (lastResponse.available) {
        isValid = true
        showValidationResult(true, R.string.fl_account_username_status_available)
      } else {
        isValid = false
        showValidationResult(false, R.string.fl_account_reason_taken)
      }
    } else {
      isValid = false
      // Shown as helper text rather than an error, but hasValidInput stays false until a matching
      // availability response arrives.
      showValidationResult(false, R.string.fl_account_username_status_checking, isNeutral = true)
    }
    hasValidInput = isValid
    return isValid
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    val editText = this.editText ?: return
    // Request an ASCII-capable keyboard, since usernames only allow ASCII characters.
    editText.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
    editText.textChanges()
      .doOnNext { _: CharSequence ->
        validateCurrentInput()
        onStateChanged()
      }
      .filter { isValidUsername(it) }
      .debounce(500, TimeUnit.MILLISECONDS)
      .flatMap { input: CharSequence ->
        FlipboardManager.instance.configProvider.apiService.checkUsernameAvailability(input.toString())
          .subscribeOnIo()
          // A failed check ends only this check, so later edits are still checked.
          .onErrorComplete()
          // Ignore responses for text that is no longer in the field.
          .filter { checkUsernameResponse: CheckUsernameResponse -> editText.text.toString() == checkUsernameResponse.username }
          .observeOnMain()
          .doOnNext { checkUsernameResponse: CheckUsernameResponse ->
            if (checkUsernameResponse.success) {
              // A failed response keeps the previous answer, so the field stays in the checking
              // state unless an earlier response matches the text.
              lastResponse = checkUsernameResponse
            }
            // Runs for every response that still matches the field, even unsuccessful ones, so the
            // message is refreshed either way.
            validateCurrentInput()
            onStateChanged()
          }
      }
      .subscribe(EmptyConsumer())
  }
}
