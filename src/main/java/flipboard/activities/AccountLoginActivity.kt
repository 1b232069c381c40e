/*
 * Runs the account sign-in and sign-up screen as a ViewFlipper of LoginStep pages: a BUTTONS page
 * of SSO and email choices, an EMAIL_INPUT page that takes a username or email and then a
 * password, a DETAILS_INPUT page for profile data after a new account is made, and a
 * LOGIN_LINK_CHECK_EMAIL page shown after a login link is requested. The email step asks the
 * server about the typed text to choose a login or sign-up password state, and then
 * submitPasswordStep calls SignInManager.signIn or signUp. SSO, stored-credential and login-link
 * sign-ins report back through the SignInListener overrides of the activity itself. The current
 * page, input state and completion flag live in the LoginState object from ViewModelProvider, and
 * onCreate rebuilds the UI from it. Existing-user sign-ins and the details step both end in
 * finishWithResult, and the companion object builds the launch intents and turns the activity
 * result into a LoginResult.
 */
package flipboard.activities

import account.AccountCreated
import account.AccountLoggedIn
import account.AccountUpdate
import auth.AuthManager
import login.LoginResult
import app.di.ComscoreHelper
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.lifecycle.ViewModelProvider
import com.flipboard.branch.BranchProvider
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import extensions.formatLocalized
import text.observeOnMain as observeMain
import text.subscribeOnIo as subscribeIo
import flipboard.core.R
import flipboard.gui.AvatarPicker
import flipboard.gui.FLTextInputEditText
import flipboard.gui.IconButton
import flipboard.gui.InputValidator
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindActivityView as activityView
import flipboard.gui.lazyContextDimen
import flipboard.gui.lazyContextInteger
import flipboard.gui.lazyContextString
import flipboard.gui.section.LegalTextHelper
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.AlertHelper
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import java.util.regex.Pattern
import login.CredentialHelper
import login.LoginHelper
import login.LoginHelperListener
import observers.EmptyConsumer
import rx.bindToActivity as bindTo
import app.prefs.ViewUtils
import ads2.DialogBuilders
import ads2.FirstLaunchManager
import util.LoginUsage
import ads2.SignInManager
import ads2.SignInManager.SignInListener
import ads2.SignInManager.SignInMethod
import ads2.SignInManager.UserCredential
import ads2.ActivityNavigator
import dialogs.setMessageText

/**
 * Implements SignInListener and LoginHelperListener; the override methods below are where
 * SignInManager and LoginHelper report tokens, errors, cancellations and successes for flows
 * started from this screen.
 */
class AccountLoginActivity : AccountLoginInjectBase(), SignInListener, LoginHelperListener {
    /**
     * Slid up from below in onCreate and slid down in finish; it is bound to the same view id as
     * viewFlipper.
     */
    private val contentLayout by activityView<View>(R.id.account_login_viewflipper)
    private val viewFlipper by activityView<ViewFlipper>(R.id.account_login_viewflipper)
    /**
     * Shown only when the intent carries extra_show_skip_button; otherwise onCreate hides it.
     */
    private val skipButton by activityView<View>(R.id.account_login_buttons_skip)
    private val buttonsHeaderTextView by activityView<TextView>(R.id.account_login_buttons_header)
    private val buttonsSubheaderTextView by activityView<TextView>(R.id.account_login_buttons_subheader)
    private val emailButton by activityView<IconButton>(R.id.account_login_email_button)
    private val googleSsoButton by activityView<View>(R.id.account_login_google_button)
    private val facebookSsoButton by activityView<View>(R.id.account_login_facebook_button)
    private val twitterSsoButton by activityView<View>(R.id.account_login_twitter_button)
    private val samsungSsoButton by activityView<View>(R.id.account_login_samsung_button)
    private val tosAndPrivacyTextView by activityView<TextView>(R.id.account_login_tos_and_privacy_policy)
    /**
     * Visible only in INPUT_PASSWORD_LOGIN; a click runs sendLoginLink for the typed email.
     */
    private val emailButtonLoginLink by activityView<TextView>(R.id.account_login_email_button_login_link)
    private val emailHeaderTextView by activityView<TextView>(R.id.account_login_email_header)
    private val emailSubheaderTextView by activityView<TextView>(R.id.account_login_email_subheader)
    private val usernameOrEmailInputLayout by activityView<TextInputLayout>(R.id.account_login_username_or_email_input_layout)
    private val usernameOrEmailEditText by activityView<EditText>(R.id.account_login_username_or_email)
    private val avatarImageView by activityView<ImageView>(R.id.account_login_avatar)
    private val fullNameEditText by activityView<FLTextInputEditText>(R.id.account_login_full_name)
    private val fullNameTextLayout by activityView<TextInputLayout>(R.id.account_login_full_name_layout)
    /**
     * Its hasValidInput flag and onStateChanged callback both feed updateDetailsNextButton, so the
     * details button reacts to username checks as well as to typing.
     */
    private val usernameTextLayout by activityView<UsernameTextInput>(R.id.account_login_username_input_layout)
    private val usernameEditText by activityView<FLTextInputEditText>(R.id.account_login_username)
    private val userBioTextLayout by activityView<TextInputLayout>(R.id.account_login_user_bio_input_layout)
    private val userBioEditText by activityView<FLTextInputEditText>(R.id.account_login_user_bio)
    private val passwordInputLayout by activityView<TextInputLayout>(R.id.account_login_password_input_layout)
    private val passwordEditText by activityView<EditText>(R.id.account_login_password)
    private val helpLinkTextView by activityView<TextView>(R.id.account_login_help_link)
    private val emailNextButton by activityView<IconButton>(R.id.account_login_email_next_button)
    private val detailsNextButton by activityView<IconButton>(R.id.account_login_details_next_button)
    /**
     * Upper bounds checked with <= by isWithinFullNameLimit and isWithinBioLimit; with a limit of
     * 40, a 40-character name passes and a 41-character name fails.
     */
    private val userFullNameMaxLength by lazyContextInteger(R.integer.user_full_name_max_length)
    private val userBioMaxLength by lazyContextInteger(R.integer.user_bio_max_length)
    /**
     * Text colors for the next buttons: primaryTextColor when the step is valid, dimmedTextColor
     * when it is not.
     */
    private val primaryTextColor by lazyContextDimen(R.color.white)
    private val dimmedTextColor by lazyContextDimen(R.color.white_30)
    private val requiredReason by lazyContextString(R.string.fl_account_reason_required)
    private val invalidReason by lazyContextString(R.string.fl_account_reason_invalid)
    private val invalidEmailReason by lazyContextString(R.string.fl_account_reason_invalid_email)
    /**
     * Lazy, so the config is read the first time the hint is needed; the password watcher shows it
     * only when the current state enforces the length limit.
     */
    private val passwordMinLengthInfo by lazy {
        getString(R.string.password_minimum_length_info_format, ConfigLoader.config().passwordMinLength)
    }
    private val tooLongReason by lazyContextString(R.string.fl_account_reason_too_long)
    private val signingInText by lazyContextString(R.string.signing_in)
    private val createProgressText by lazyContextString(R.string.fl_account_progress_create)

    /**
     * Computed once, on first use, and frozen after that; the first read happens in onCreate after
     * inFirstLaunch has been read from the intent, so that flag is already set when the category
     * is chosen.
     */
    private val firstLaunchCategory by lazy {
        if (inFirstLaunch && viewModel.isBranchReady()) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }
    /**
     * All page and input state is read and written through this object, so it outlives a single
     * onCreate of the activity.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(LoginState::class.java) }
    /**
     * Full-name rule: rejects empty or whitespace-only input with requiredReason.
     */
    private val requiredValidator by lazy {
        InputValidator(requiredReason) { inputString ->
            isNotBlank(inputString)
        }
    }
    private val emailValidator by lazy {
        InputValidator(invalidEmailReason) { inputString ->
            isValidEmail(inputString)
        }
    }
    /**
     * Used on the full-name field: the whole text must match [^@]+, so "Jane Doe" passes while
     * "jane@x" and "" fail.
     */
    private val usernameValidator by lazy {
        InputValidator(invalidReason) { inputString ->
            isUsernameValid(inputString)
        }
    }
    /**
     * Created in onCreate before any SSO button or credential restore can use it.
     */
    private lateinit var loginHelper: LoginHelper
    private lateinit var avatarChooserComponent: AvatarPicker
    /**
     * Read from extra_is_login_only; it hides sign-up paths, picks the login-only email state and
     * shows twitterSsoButton.
     */
    private var isLoginOnly: Boolean = false
    private var inFirstLaunch: Boolean = false
    /**
     * Stays "unknown" when the intent has no extra_nav_from; passed to every sign-in, usage and
     * URL call.
     */
    private var navFrom: String = "unknown"
    /**
     * The state that counts as the start of the email step: INPUT_EMAIL_LOGIN_ONLY when
     * isLoginOnly, otherwise INPUT_EMAIL. onNextClicked, updateInputState, the field watchers and
     * onBackPressed all compare against it.
     */
    private var defaultInputState = InputState.INPUT_EMAIL
    private fun isNotBlank(inputString: String) = !inputString.isBlank()
    private fun isValidEmail(inputString: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(inputString).matches()
    private fun isUsernameValid(inputString: String): Boolean = Pattern.compile("[^@]+").matcher(inputString).matches()
    private fun isWithinFullNameLimit(inputText: String): Boolean = inputText.length <= userFullNameMaxLength
    private fun isWithinBioLimit(inputText: String): Boolean = inputText.length <= userBioMaxLength
    /**
     * Each SSO click hands the chosen method and the screen flags to LoginHelper; the result
     * arrives later through the listener overrides of this activity.
     */
    private fun onFacebookClicked() {
        loginHelper.signIn(SignInMethod.facebook, inFirstLaunch, isLoginOnly, navFrom)
    }
    private fun onTwitterClicked() {
        loginHelper.signIn(SignInMethod.twitter, inFirstLaunch, isLoginOnly, navFrom)
    }
    private fun onGoogleClicked() {
        loginHelper.signIn(SignInMethod.google, inFirstLaunch, isLoginOnly, navFrom)
    }
    private fun onSamsungClicked() {
        loginHelper.signIn(SignInMethod.samsung, inFirstLaunch, isLoginOnly, navFrom)
    }
    private fun onHelpLinkClicked() {
        openAccountHelp()
    }
    private fun onEmailNextClicked() {
        onNextClicked()
    }
    private fun onDetailsNextClicked() {
        submitAccountDetails()
    }
    /**
     * Acts on the IME Next action or an Enter key only while the field shows no error; returning
     * false leaves the key to the default editor handling.
     */
    private fun onEmailEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val handled = (actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) &&
            usernameOrEmailInputLayout.getError() == null
        if (handled) {
            onEmailNextClicked()
        }
        return handled
    }
    /**
     * Submits on IME Done or Enter only when both the password and the username-or-email layouts
     * are free of errors.
     */
    private fun onPasswordEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean  {
        val handled = (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) &&
            passwordInputLayout.getError() == null && usernameOrEmailInputLayout.getError() == null
        if (handled) {
            submitPasswordStep()
        }
        return handled
    }
    /**
     * Decides between the login and sign-up password states. Offline, it only records a no_network
     * error and returns before the spinner is shown. A valid email is checked with checkEmail and
     * anything else with checkUsernameAvailability.
     */
    private fun checkUsernameOrEmail() {
        if (LoginUsage.isNetworkUnavailable(this)) {
            SignInManager.trackLoginError("no_network", SignInMethod.flipboard, isLoginOnly)
            return
        }

        // Spinner with no label while the server check runs; doOnTerminate hides it.
        emailNextButton.showLoading(null)
        val usernameOrEmail = usernameOrEmailEditText.getText().toString().trim()
        if (emailValidator.validate(usernameOrEmail)) {
            // The filter drops the response when the field text changed while the request was in
            // flight, so a stale answer never switches the state; doOnTerminate still hides the
            // spinner in that case.
            FlipboardManager.instance.configProvider.apiService.checkEmail(usernameOrEmail)
                .subscribeIo()
                .filter { usernameOrEmailEditText.getText().toString().trim() == usernameOrEmail }
                .observeMain()
                .doOnNext { checkEmailResponse ->
                    if (!isLoginOnly && checkEmailResponse.valid) {
                        // A new email moves to sign-up only outside login-only mode; with
                        // isLoginOnly true and valid true the code falls through to the errorcode
                        // check and, failing that, to the error.
                        updateInputState(InputState.INPUT_PASSWORD_SIGNUP)
                    } else if (checkEmailResponse.errorcode == 3109) {
                        // the email already belongs to an account
                        updateInputState(InputState.INPUT_PASSWORD_LOGIN)
                    } else {
                        // Any other response leaves the state unchanged and marks the field with
                        // the invalid-email message.
                        usernameOrEmailInputLayout.setError(invalidEmailReason)
                    }
                }
                .doOnTerminate {
                    // Runs on completion and on error alike, so the spinner is never left showing
                    // after the request ends.
                    emailNextButton.hideLoading()
                }
                .subscribe(EmptyConsumer<CheckEmailResponse>())
        } else {
            // Non-email input is treated as a username: a taken username means an account exists,
            // so login follows, while an available one means there is nothing to log into.
            FlipboardManager.instance.configProvider.apiService.checkUsernameAvailability(usernameOrEmail)
                .subscribeIo()
                .filter { usernameOrEmailEditText.getText().toString().trim() == usernameOrEmail }
                .observeMain()
                .doOnNext { checkUsernameResponse ->
                    if (checkUsernameResponse.available) {
                        // Shows the invalid-email reason, the same message used for malformed
                        // email input.
                        usernameOrEmailInputLayout.setError(invalidEmailReason)
                    } else {
                        updateInputState(InputState.INPUT_PASSWORD_LOGIN)
                    }
                }
                .doOnTerminate {
                    emailNextButton.hideLoading()
                }
                .subscribe(EmptyConsumer<CheckUsernameResponse>())
        }
    }
    /**
     * Shared exit for a completed account: it stores the result, announces the change and closes.
     * finish() here only starts the slide-down animation, so the setup and relaunch steps after it
     * still run before the activity is gone.
     */
    private fun finishWithResult(loggedIntoExistingAccount: Boolean) {
        ViewUtils.hideSoftKeyboard(contentView)
        // deliverResult reads logged_into_existing_account back out of this intent to fill the
        // LoginResult.
        setResult(Activity.RESULT_OK, Intent().putExtra("logged_into_existing_account", loggedIntoExistingAccount))
        // Existing accounts post AccountLoggedIn and new accounts post AccountCreated to
        // AuthManager.events().
        val accountUpdate: AccountUpdate = if (loggedIntoExistingAccount) AccountLoggedIn() else AccountCreated()
        AuthManager.events().post(accountUpdate)
        ComscoreHelper.notifyUserChanged(FlipboardManager.instance.user.uid, true)
        finish()
        // Both follow-up actions are opt-in intent extras set by the companion-object starters.
        if (intent.getBooleanExtra("extra_setup_account_after_login", false)) {
            SignInManager.setupAccount(loggedIntoExistingAccount, navFrom)
        }
        if (intent.getBooleanExtra("extra_launch_main_activity_after_login", false)) {
            // NEW_TASK with CLEAR_TASK starts the launch activity in a fresh task, replacing the
            // existing activity stack.
            val intent = LaunchActivity.createLaunchIntent(this, "firstlaunch")
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }
    /**
     * Sends the details page to updateAccountProfile. Full name is trimmed, while username and bio
     * are sent as typed. Success logs the details step, clears pref_pending_account_details and
     * finishes. An error also finishes, but the flag is left as it was.
     */
    private fun submitAccountDetails() {
        val fullName = fullNameEditText.getText().toString().trim()
        val imageBase64 = avatarChooserComponent.avatarUrl
        val username = usernameEditText.getText().toString()
        val bio = userBioEditText.getText().toString()
        FlipboardManager.instance.updateAccountProfile(fullName, imageBase64, bio, username)
            .observeMain()
            .bindTo(this)
            .subscribe(object : EmptyConsumer<UserInfo>() {
                override fun onComplete() {
                    val event = UsageEvent.create(UsageEvent.EventAction.exit, firstLaunchCategory)
                        .set(UsageEvent.CommonEventData.type, LoginStep.DETAILS_INPUT.usageName)
                        .set(UsageEvent.CommonEventData.success, 1)
                    event.submit()

                    // Clears the pending-details flag that the new-account paths set before
                    // showing this page.
                    val editor = FlipboardManager.instance.sharedPreferences.edit()
                    editor.putBoolean("pref_pending_account_details", false)
                    editor.apply()

                    finishWithResult(false)
                }

                override fun onError(e: Throwable) {
                    finishWithResult(false)
                }
            })
    }
    /**
     * Picks the first of full name, username and bio that is blank, in that order; when full name
     * and username are both filled, bio gets focus even if it has text. Clearing focus on
     * fullNameEditText fires its focus listener, which validates that field.
     */
    private fun focusFirstEmptyField() {
        val emptyField: View = if (!fullNameEditText.getText().isNullOrBlank()) {
            if (!usernameEditText.getText().isNullOrBlank()) {
                userBioEditText
            } else {
                usernameEditText
            }
        } else {
            fullNameEditText
        }
        emptyField.clearFocus()
        emptyField.requestFocus()
    }
    /**
     * Runs the password step for whichever state is current. Offline, it only logs the error; it
     * also does nothing while emailNextButton is not clickable. Otherwise it shows the spinner and
     * calls signIn or signUp with a local listener.
     */
    private fun submitPasswordStep() {
        // Only INPUT_PASSWORD_LOGIN counts as signing in; INPUT_PASSWORD_SIGNUP and any other
        // state go through signUp.
        val signingIn = viewModel.getInputState() == InputState.INPUT_PASSWORD_LOGIN
        if (LoginUsage.isNetworkUnavailable(this)) {
            SignInManager.trackLoginError("no_network", SignInMethod.flipboard, signingIn)
            return
        }
        if (!emailNextButton.isClickable()) {
            return
        }
        emailNextButton.showLoading(
            if (signingIn) {
                signingInText
            } else {
                createProgressText
            }
        )
        // The email is trimmed, as in checkUsernameOrEmail; the password is sent exactly as typed.
        val emailEntered = usernameOrEmailEditText.getText().toString().trim()
        val passwordEntered = passwordEditText.getText().toString()
        // A listener local to this submission, so the success path knows whether it came from
        // signIn or signUp through the captured signingIn value.
        val signInListener = object : SignInListener {
            // Runs after the credential save finishes. An existing user leaves through
            // finishWithResult; a new user gets first launch completed, the pending-details flag
            // set and the details page shown.
            private fun onCredentialSaved(existingUser: Boolean) {
                if (existingUser) {
                    finishWithResult(true)
                } else {
                    if (inFirstLaunch) {
                        AuthManager.completeFirstLaunch()
                    }
                    val editor = FlipboardManager.instance.sharedPreferences.edit()
                    editor.putBoolean("pref_pending_account_details", true)
                    editor.apply()
                    showDetailsInput()
                    // Hidden only on the new-user branch, because the existing-user branch is
                    // already closing the activity.
                    emailNextButton.hideLoading()
                }
            }

            override fun onSignInSuccess(signInMethod: SignInMethod, isExistingUser: Boolean, userCredential: UserCredential?) {
                // Marks the login done so onDestroy does not log a failed exit.
                viewModel.setLoginCompleted(true)
                UsageEvent.create(UsageEvent.EventAction.exit, firstLaunchCategory)
                    .set(UsageEvent.CommonEventData.type, LoginStep.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                    .set(UsageEvent.CommonEventData.success, 1)
                    .submit()
                LoginUsage.trackExit(inFirstLaunch, firstLaunchCategory, viewModel.getCurrentPage().usageName, navFrom, signInMethod, isExistingUser, userCredential, 1)
                // Sign-up counts are recorded only for the signUp path; logins skip recordSignIn
                // here.
                if (!signingIn) {
                    FirstLaunchManager.recordSignIn(isExistingUser)
                }
                // Hands off to onCredentialSaved only once the credential save reports back.
                loginHelper.saveCredential(userCredential) { onCredentialSaved(isExistingUser) }

            }

            // Restores the button and shows the login dialog or the sign-up alert, depending on
            // which call failed.
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: UserCredential?) {
                emailNextButton.hideLoading()
                showLoginError(signingIn, errorMessage)
            }
        }
        if (signingIn) {
            // signIn passes the stored hint and true; signUp passes null before the hint. Both
            // report back to signInListener.
            SignInManager.signIn(emailEntered, passwordEntered, viewModel.getSignInHint(), true, signInListener)
        } else {
            SignInManager.signUp(emailEntered, passwordEntered, null, viewModel.getSignInHint(), signInListener)
        }
    }
    /**
     * A click moves the flow forward. In the default email state it runs the server check; in
     * either password state it submits, so the same button serves both steps.
     */
    private fun onNextClicked() {
        if (viewModel.getInputState() == defaultInputState) {
            checkUsernameOrEmail()
        } else {
            submitPasswordStep()
        }
    }
    private fun openAccountHelp() {
        ActivityNavigator.openUrl(this, null, FlipboardManager.instance.resolveUrl(ConfigLoader.config().accountHelpURLString), navFrom)
    }
    /**
     * Starts the email flow from the buttons page. It resets to the default state, logs the email
     * start and then tries to restore a saved credential, unless FlipboardManager.restrictedBuild
     * is set. When restoreCredential returns true the callback takes over; otherwise the email
     * page is cleared at once.
     */
    private fun showEmailInput() {
        defaultInputState = if (isLoginOnly) {
            InputState.INPUT_EMAIL_LOGIN_ONLY
        } else {
            InputState.INPUT_EMAIL
        }
        viewModel.setInputState(defaultInputState)
        updateInputState(viewModel.getInputState())
        LoginUsage.trackEmailStart(inFirstLaunch, firstLaunchCategory, navFrom, SignInMethod.flipboard)
        val credentialCallback = object : CredentialHelper.CredentialCallback {
            // A saved credential signs in directly with this activity as listener, under a
            // non-cancelable progress dialog.
            override fun onCredentialRetrieved(userCredential: UserCredential) {
                showProgress(true)
                SignInManager.signInWithCredential(userCredential, true, this@AccountLoginActivity)
            }

            override fun onNoCredential() {
                clearEmailStep()
            }
        }
        if (!FlipboardManager.restrictedBuild) {
            if (loginHelper.restoreCredential(true, credentialCallback)) {
                return
            }
        }
        clearEmailStep()
    }
    /**
     * Stores the state and rebuilds the email page from it. Clearing the password runs its
     * watchers with the new state already stored: they set requiredReason, and in a password state
     * they disable emailNextButton. The next call then clears the error, but the button stays
     * disabled until the password is typed.
     */
    private fun updateInputState(state: InputState) {
        viewModel.setInputState(state)
        emailHeaderTextView.setText(state.headerTextResId)
        emailSubheaderTextView.setText(state.subheaderTextResId)
        emailNextButton.setText(state.buttonTextResId)
        passwordEditText.setText(null)
        passwordInputLayout.setError(null)
        // In the default state the password field and the login-link action are hidden;
        // INPUT_PASSWORD_LOGIN shows both, and the other states show only the password field.
        if (state == defaultInputState) {
            passwordInputLayout.setVisibility(View.GONE)
            emailButtonLoginLink.setVisibility(View.GONE)
        } else {
            when (state) {
                InputState.INPUT_PASSWORD_LOGIN -> {
                    passwordInputLayout.setVisibility(View.VISIBLE)
                    emailButtonLoginLink.setVisibility(View.VISIBLE)
                    passwordEditText.requestFocus()
                }
                else -> {
                    passwordInputLayout.setVisibility(View.VISIBLE)
                    emailButtonLoginLink.setVisibility(View.GONE)
                    passwordEditText.requestFocus()
                }
            }
        }
        // The help link is shown only for INPUT_PASSWORD_LOGIN.
        helpLinkTextView.setVisibility(if (state == InputState.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE)
    }
    /**
     * Keeps the stored page and the visible ViewFlipper child in step; page.index must match the
     * child order of the layout.
     */
    private fun showPage(page: LoginStep) {
        viewModel.setCurrentPage(page)
        viewFlipper.setDisplayedChild(page.index)
    }
    /**
     * Slides forward to the details page, logs an enter event for it and focuses the first blank
     * field.
     */
    private fun showDetailsInput() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
        showPage(LoginStep.DETAILS_INPUT)
        UsageEvent.create(UsageEvent.EventAction.enter, firstLaunchCategory)
            .set(UsageEvent.CommonEventData.type, LoginStep.DETAILS_INPUT.usageName)
            .submit()
        focusFirstEmptyField()
    }
    /**
     * Resets the email page. Clearing the hint, the fields and the errors fires the text watchers,
     * and the setError calls after them remove any required-field errors the watchers add. The
     * page switch and enter event happen only when another page was showing.
     */
    private fun clearEmailStep() {
        viewModel.setSignInHint(null)
        usernameOrEmailEditText.setText(null)
        passwordEditText.setText(null)
        fullNameEditText.setText(null)
        usernameOrEmailInputLayout.setError(null)
        passwordInputLayout.setError(null)
        fullNameEditText.setError(null)
        if (viewModel.getCurrentPage() != LoginStep.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
            showPage(LoginStep.EMAIL_INPUT)
            UsageEvent.create(UsageEvent.EventAction.enter, firstLaunchCategory)
                .set(UsageEvent.CommonEventData.type, LoginStep.EMAIL_INPUT.usageName)
                .set(
                    UsageEvent.CommonEventData.method, if (inFirstLaunch) {
                        // The event carries method unknown during first launch, and
                        // LoginUsage.lastUsedMethod() otherwise.
                        UsageEvent.MethodEventData.unknown
                    } else {
                        LoginUsage.lastUsedMethod()
                    }
                )
                .submit()
        }
        if (!usernameOrEmailEditText.getText().isNullOrBlank()) {
            checkUsernameOrEmail()
        } else {
            usernameOrEmailEditText.requestFocus()
        }
    }
    /**
     * Requests a login link for the trimmed email. The link action is disabled and the spinner
     * shown until the callback runs. A null err switches to the check-email page; any other value
     * is shown in the login error dialog.
     */
    private fun sendLoginLink() {
        emailButtonLoginLink.setClickable(false)
        emailNextButton.showLoading(signingInText)
        ViewUtils.hideSoftKeyboard(contentView)
        val email = usernameOrEmailEditText.getText().toString().trim()
        SignInManager.requestMagicLink2(email) { err: String? ->
            emailButtonLoginLink.setClickable(true)
            emailNextButton.hideLoading()
            if (err == null) {
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
                showPage(LoginStep.LOGIN_LINK_CHECK_EMAIL)
            } else {
                showLoginError(true, err)
            }
        }
    }
    /**
     * Enables the details button only when every check passes. Because && stops at the first
     * false, a failing full name means the later validate calls do not run and their layouts keep
     * any earlier error text.
     */
    private fun updateDetailsNextButton() {
        val detailsValid = fullNameEditText.validate(fullNameTextLayout) &&
            usernameEditText.validate() &&
            userBioEditText.validate(userBioTextLayout) &&
            usernameTextLayout.hasValidInput
        detailsNextButton.setEnabled(detailsValid)
        detailsNextButton.setTextColor(if (detailsValid) primaryTextColor else dimmedTextColor)
    }
    /**
     * A provider token from LoginHelper is exchanged through signInWithToken under a
     * non-cancelable progress dialog, with the result coming back to this activity.
     */
    override fun onTokenReceived(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?) {
        showProgress(true)
        SignInManager.signInWithToken(serviceId, token, tokenType, apiServerUrl, isLoginOnly, this)
    }
    /**
     * Shared failure path for SSO, token, credential and login-link sign-ins: it closes the
     * progress dialog and always uses the login dialog.
     */
    override fun onSignInError(errorMessage: String?, authFailedUserCredential: UserCredential?) {
        dismissProgressDialog()
        showLoginError(true, errorMessage)
    }
    /**
     * Records errorType against the method mapped from serviceId, then shows the same dialog as
     * any other sign-in error.
     */
    override fun onSsoError(serviceId: String, errorMessage: String?, errorType: String?) {
        SignInManager.trackLoginError(errorType, SignInManager.toSignInMethod(serviceId), isLoginOnly)
        onSignInError(errorMessage, null)
    }
    /**
     * Cancellation is only tracked; the screen stays as it is.
     */
    override fun onSignInCancelled(signInMethod: SignInMethod) {
        SignInManager.trackLoginError("user_cancelled", signInMethod, isLoginOnly)
    }
    /**
     * Success for SSO, token, credential and login-link sign-ins. It marks completion, tracks and
     * records the sign-in and closes the dialog. An existing user finishes; a new user continues
     * to the details page.
     */
    override fun onSignInSuccess(signInMethod: SignInMethod, isExistingUser: Boolean, userCredential: UserCredential?) {
        viewModel.setLoginCompleted(true)
        LoginUsage.trackExit(inFirstLaunch, firstLaunchCategory, viewModel.getCurrentPage().usageName, navFrom, signInMethod, isExistingUser, userCredential, 1)
        FirstLaunchManager.recordSignIn(isExistingUser)
        dismissProgressDialog()
        if (isExistingUser) {
            finishWithResult(true)
        } else {
            val account = FlipboardManager.instance.user.findAccount("flipboard")
            // Prefills the full name from the account found under "flipboard"; when none is found,
            // the null clears the field.
            fullNameEditText.setText(account?.name)
            if (inFirstLaunch) {
                AuthManager.completeFirstLaunch()
            }
            val editor = FlipboardManager.instance.sharedPreferences.edit()
            editor.putBoolean("pref_pending_account_details", true)
            editor.apply()
            showDetailsInput()
        }
    }
    override fun getScreenName(): String = "account_login"
    override fun getStateViewModel(): LoginState = viewModel
    /**
     * The true case uses the signing_in text and false uses the create-account text;
     * setCancelable(false) keeps the user from dismissing the dialog by hand.
     */
    private fun showProgress(isLogin: Boolean) {
        val progressText = if (isLogin) {
            R.string.signing_in
        } else {
            R.string.fl_account_progress_create
        }
        progressDialogBuilder().setMessage(progressText).setCancelable(false).show()
    }
    /**
     * A null or blank message falls back to please_try_again_later. Login failures get a dialog
     * with OK and a Help button that opens the account help URL; sign-up failures get an
     * AlertHelper alert.
     */
    private fun showLoginError(isLogin: Boolean, errorMessage: String?) {
        val message = if (errorMessage.isNullOrBlank()) {
            getString(R.string.please_try_again_later)
        } else {
            errorMessage
        }
        if (isLogin) {
            // login dialog
            val builder2 = MaterialAlertDialogBuilder(this)
            DialogBuilders.setTitle(builder2, getString(R.string.generic_login_err_title))
            builder2.setPositiveButton(R.string.ok_button, null)
            builder2.setNegativeButton(R.string.help_button, object : DialogInterface.OnClickListener {
             override fun onClick(dialog: DialogInterface, id: Int) {
                 ActivityNavigator.openUrl(this@AccountLoginActivity, null, FlipboardManager.instance.resolveUrl(ConfigLoader.config().accountHelpURLString), navFrom)
             }})
            builder2.setMessageText(message)
            // Posting queues the dialog on contentView, so it is shown after the current callback
            // returns.
            contentView.post {
                showAlertDialog(builder2)
            }
        } else {
            // signup dialog
            AlertHelper.showAlert(this, getString(R.string.createaccount_failed_title), message, false)
        }
    }

    /**
     * Slides the content down by its own height over 300 ms and calls the real finish only when
     * the animation ends, so the activity stays alive briefly after each finish() call.
     */
    override fun finish() {
        contentLayout.animate()
            .translationY(contentLayout.getHeight().toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super@AccountLoginActivity.finish()
                }
            })
    }
    /**
     * Every result is passed on to loginHelper after the base class has handled it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginHelper.handleActivityResult(requestCode, resultCode, data)
    }
    /**
     * Back moves one step at a time. From the link page it returns to the email page in the
     * default state. On the email page it first leaves a password state, and from the default
     * state it slides back to the buttons page. On any other page the base behavior runs.
     */
    override fun onBackPressed() {
        if (viewModel.getCurrentPage() == LoginStep.LOGIN_LINK_CHECK_EMAIL) {
            showPage(LoginStep.EMAIL_INPUT)
            updateInputState(defaultInputState)
            usernameOrEmailEditText.requestFocus()
            usernameOrEmailEditText.selectAll()
        } else if (viewModel.getCurrentPage() == LoginStep.EMAIL_INPUT) {
            if (viewModel.getInputState() != defaultInputState) {
                updateInputState(defaultInputState)
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            } else {
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_start)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_end)
                showPage(LoginStep.BUTTONS)
            }
        } else {
            super.onBackPressed()
        }
    }
    /**
     * Setup order matters: the intent flags are read before firstLaunchCategory or loginHelper is
     * first used, loginHelper exists before the SSO availability checks, and the view model state
     * is applied after all watchers are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shouldAnimateTransition = false
        setContentView(R.layout.account_login_full_screen)
        isLoginOnly = intent.getBooleanExtra("extra_is_login_only", false)
        inFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        // A missing extra keeps the "unknown" default.
        navFrom = intent.getStringExtra("extra_nav_from") ?: navFrom

        val showSkipButton = intent.getBooleanExtra("extra_show_skip_button", false)
        if (showSkipButton) {
            // Skip completes first launch when inFirstLaunch is set and returns RESULT_OK without
            // logged_into_existing_account, so deliverResult reports that flag as false.
            skipButton.setOnClickListener { v ->
                if (inFirstLaunch) {
                    AuthManager.completeFirstLaunch()
                }
                setResult(Activity.RESULT_OK)
                finish()
            }
        } else {
            skipButton.setVisibility(View.GONE)
        }
        LegalTextHelper.setupTosAndPrivacy(tosAndPrivacyTextView, navFrom)
        loginHelper = LoginHelper(this, this)
        // Each SSO button shows only when LoginHelper reports its provider available;
        // twitterSsoButton also requires isLoginOnly.
        googleSsoButton.setVisibility(if (loginHelper.isProviderAvailable(131)) {
            View.VISIBLE
        } else {
            View.GONE
        })
        facebookSsoButton.setVisibility(if (loginHelper.isFacebookAvailable()) {
            View.VISIBLE
        } else {
            View.GONE
        })
        twitterSsoButton.setVisibility(if (isLoginOnly && loginHelper.isTwitterAvailable()) {
            View.VISIBLE
        } else {
            View.GONE
        })
        samsungSsoButton.setVisibility(if (loginHelper.isAnyProviderAvailable(133, 134)) {
            View.VISIBLE
        } else {
            View.GONE
        })
        // A missing briefing_action_type gives -1, which falls to the login-only or sign-up text;
        // the topic name may be null.
        val actionFromFirstLaunch = intent.getIntExtra("briefing_action_type", -1)
        val actionTopic = intent.getStringExtra("briefing_topic_name")

        // Type 1 uses the topic in the header when one is given, and type 2 always uses
        // collect_and_share_stories. So type 2 with the topic "Science" shows
        // collect_and_share_stories above a subheader built from read_more_from_explanation and
        // "Science".
        buttonsHeaderTextView.setText(when(actionFromFirstLaunch) {
         1 -> if (actionTopic != null) {
                formatLocalized(getString(R.string.read_more_from), actionTopic)
            } else {
            getString(R.string.get_more_topics)
            }
         2 -> getString(R.string.collect_and_share_stories)
            else -> if (isLoginOnly) {
                getString(R.string.account_login_header)
            } else {
                getString(R.string.onboarding_account_sign_up_title)
            }
        })
        buttonsSubheaderTextView.setText(when(actionFromFirstLaunch) {
            1, 2 -> if (actionTopic != null) {
                formatLocalized(getString(R.string.read_more_from_explanation), actionTopic)
            } else {
                getString(R.string.get_more_topics_explanation)
            }
            else -> if (isLoginOnly) {
                getString(R.string.account_login_subheader)
            } else {
                getString(R.string.account_signup_subheader)
            }
        })
        // Disabled until the field watchers decide the current step is valid.
        emailNextButton.setEnabled(false)
        // Added before emailAndPasswordFieldsWatcher, so the error is already updated when the
        // button state is computed.
        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val usernameOrEmail = s.toString().trim()
                if (viewModel.getLastCheckedInput() != usernameOrEmail) {
                    viewModel.setLastCheckedInput(usernameOrEmail)
                    updateInputState(defaultInputState)
                }
                // Blank text gives requiredReason. Text that is neither an email nor a match for
                // looseUsernamePattern gives invalidEmailReason, and anything else clears the
                // error.
                usernameOrEmailInputLayout.setError(when {
                    usernameOrEmail.isBlank() -> requiredReason
                    !Patterns.EMAIL_ADDRESS.matcher(usernameOrEmail).matches()
                            && !UsernameTextInput.looseUsernamePattern.matcher(usernameOrEmail).matches() -> invalidEmailReason
                    else -> null
                })
            }
        })
        // Shared by both fields: in the default state only the username-or-email error counts; in
        // a password state both errors must be null.
        val emailAndPasswordFieldsWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val emailAndNameValid = if (viewModel.getInputState() == defaultInputState) {
                    usernameOrEmailInputLayout.getError() == null
                } else {
                    usernameOrEmailInputLayout.getError() == null && passwordInputLayout.getError() == null
                }
                emailNextButton.setEnabled(emailAndNameValid)
                emailNextButton.setTextColor(if (emailAndNameValid) primaryTextColor else dimmedTextColor)
            }
        }
        usernameOrEmailEditText.addTextChangedListener(emailAndPasswordFieldsWatcher)

        passwordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val password = s.toString()
                passwordInputLayout.setError(when {
                    password.isBlank() -> requiredReason
                    // Applies the length limit only in states whose enforcePasswordCharacterLimit
                    // is set; with a minimum of 8, "abc" shows passwordMinLengthInfo.
                    viewModel.getInputState().enforcePasswordCharacterLimit && password.length < ConfigLoader.config().passwordMinLength -> passwordMinLengthInfo
                    else -> null
                })
            }
        })
        passwordEditText.addTextChangedListener(emailAndPasswordFieldsWatcher)
        // Disabled until updateDetailsNextButton finds all details valid.
        detailsNextButton.setEnabled(false)
        val detailsWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateDetailsNextButton()
            }
        }
        fullNameEditText.addTextChangedListener(detailsWatcher)
        // Full name must be non-blank, contain no '@' and stay within userFullNameMaxLength.
        fullNameEditText.addValidator(requiredValidator)
            .addValidator(usernameValidator)
            .addValidator(InputValidator(tooLongReason) { inputString ->
                isWithinFullNameLimit(inputString)
            })
        // Also validates when the field loses focus, so the error shows before the user types
        // again.
        fullNameEditText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                fullNameEditText.validate(fullNameTextLayout)
            }
        }
        // Lets the details step pass with no username typed.
        usernameTextLayout.allowEmptyInput = true
        usernameTextLayout.onStateChanged = {
            updateDetailsNextButton()
        }
        usernameEditText.addTextChangedListener(detailsWatcher)
        emailButton.setOnClickListener { showEmailInput() }
        userBioEditText.addTextChangedListener(detailsWatcher)
        userBioEditText.setHints(userBioTextLayout, getString(R.string.account_setup_bio_field_title), getString(R.string.onboarding_profile_creation_bio_hint))
        userBioEditText.addValidator(InputValidator(tooLongReason) { inputString -> isWithinBioLimit(inputString) })
        // After an avatar is chosen, focus moves to the first blank details field.
        avatarChooserComponent = AvatarPicker(this, avatarImageView, onChooseComplete = { focusFirstEmptyField() })
        // A pending details step jumps straight to that page and counts as a completed login, so
        // onDestroy does not log a failed exit.
        if (AuthManager.isDetailsPending()) {
            viewModel.setLoginCompleted(true)
            showDetailsInput()
        } else {
            LoginUsage.trackEnter(inFirstLaunch, viewModel.getCurrentPage().usageName, navFrom, firstLaunchCategory)
        }
        // Computed here as well because the initialize block below and updateInputState both need
        // it before any click.
        defaultInputState = if (isLoginOnly) {
            InputState.INPUT_EMAIL_LOGIN_ONLY
        } else {
            InputState.INPUT_EMAIL
        }
        // The block runs only the first time for this LoginState, so a new activity instance keeps
        // the stored page and input state.
        viewModel.initialize { setInputState(defaultInputState) }
        // Rebuilds the visible page and the email-step UI from the stored state.
        showPage(viewModel.getCurrentPage())
        updateInputState(viewModel.getInputState())
        emailButtonLoginLink.setOnClickListener { sendLoginLink() }
        googleSsoButton.setOnClickListener {
            onGoogleClicked()
        }
        facebookSsoButton.setOnClickListener {
            onFacebookClicked()
        }
        twitterSsoButton.setOnClickListener {
            onTwitterClicked()
        }
        samsungSsoButton.setOnClickListener {
            onSamsungClicked()
        }
        helpLinkTextView.setOnClickListener {
            onHelpLinkClicked()
        }
        emailNextButton.setOnClickListener {
            onEmailNextClicked()
        }
        detailsNextButton.setOnClickListener {
            onDetailsNextClicked()
        }
        usernameOrEmailEditText.setOnEditorActionListener { v, actionId, event ->
            onEmailEditorAction(v, actionId, event)
        }
        passwordEditText.setOnEditorActionListener { v, actionId, event ->
            onPasswordEditorAction(v, actionId, event)
        }
        // Posted so the height is known after layout; the content starts one full height below and
        // slides up over 300 ms.
        contentLayout.post {
            contentLayout.setTranslationY(contentLayout.getHeight().toFloat())
            contentLayout.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).setDuration(300)
        }
        // With both extras present the login runs at once. When navFrom is "login_link" but either
        // value is missing or empty, only an error toast is shown.
        val loginLinkEmail = intent.getStringExtra("login_link_email")
        val loginLinkToken = intent.getStringExtra("login_link_token")
        if (!loginLinkEmail.isNullOrEmpty() &&
            !loginLinkToken.isNullOrEmpty()) {
            // login link, do login immediately
            showProgress(true)
            SignInManager.signInWithMagicLink(loginLinkEmail, loginLinkToken, this)
        } else if (navFrom == "login_link") {
            ViewUtils.showErrorToast(this, R.string.login_link_error)
        }
    }
    /**
     * Logs an exit with success 0 unless some path marked the login completed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!viewModel.isLoginCompleted()) {
            LoginUsage.trackExit(inFirstLaunch, firstLaunchCategory, viewModel.getCurrentPage().usageName, navFrom, null, false, null, 0)
        }
    }

    companion object {
        /**
         * Builds the base intent; a null navFrom becomes "unknown" in onCreate.
         */
        fun createIntent(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String?, setupAccountAfterLogin: Boolean = false): Intent {
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra("extra_is_login_only", isLoginOnly)
            intent.putExtra("in_first_launch", inFirstLaunch)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("extra_setup_account_after_login", setupAccountAfterLogin)
            return intent
        }

        /**
         * Always sets extra_setup_account_after_login and extra_launch_main_activity_after_login,
         * whatever createIntent wrote. It starts without a result and, when given an Activity,
         * turns off the system transition.
         */
        @JvmStatic
        fun startWithBriefingAction(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String, action: Topic) {
            val intent = createIntent(context, isLoginOnly, inFirstLaunch, navFrom)
            intent.putExtra("extra_setup_account_after_login", true)
            intent.putExtra("extra_launch_main_activity_after_login", true)
            intent.putExtra("briefing_action_type", action.type)
            intent.putExtra("briefing_topic_name", action.topicName)
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }

        /**
         * Leaves the login-only and first-launch flags unset, so onCreate reads them as false; the
         * "login_link" navFrom is what triggers the toast when email or token is missing.
         */
        @JvmStatic
        fun startFromLoginLink(context: Context, email: String?, token: String?) {
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra("extra_launch_main_activity_after_login", true)
            intent.putExtra("extra_nav_from", "login_link")
            intent.putExtra("login_link_email", email)
            intent.putExtra("login_link_token", token)
            context.startActivity(intent)
        }

        /**
         * Starts the screen for a result with a listener. Topic extras are added only when
         * navAction is given, and clearTopActivityStack adds FLAG_ACTIVITY_CLEAR_TOP. The result
         * is passed through deliverResult to onResult.
         */
        @JvmStatic
        fun startForResult(
            activity: FlipboardActivity,
            navFrom: String?,
            navAction: Topic? = null,
            isLoginOnly: Boolean = false,
            inFirstLaunch: Boolean = false,
            showSkipButton: Boolean = false,
            setupAccountAfterLogin: Boolean = true,
            clearTopActivityStack: Boolean = false,
            requestCode: Int = 2421,
            onResult: (LoginResult) -> Unit
        ) {
            val intent = createIntent(activity, isLoginOnly, inFirstLaunch, navFrom, setupAccountAfterLogin)
            if (navAction != null) {
                intent.putExtra("briefing_action_type", navAction.type)
                intent.putExtra("briefing_topic_name", navAction.topicName)
            }
            intent.putExtra("extra_show_skip_button", showSkipButton)
            if (clearTopActivityStack) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            activity.startActivityForResultWithListener(intent, requestCode, { resultRequestCode, resultCode, data ->
                deliverResult(onResult, resultRequestCode, resultCode, data)
            })
            activity.overridePendingTransition(0, 0)
        }

        /**
         * forceLogin becomes isLoginOnly; every other option keeps its startForResult default.
         */
        @JvmStatic fun start(context: FlipboardActivity, from: String?, forceLogin: Boolean, requestCode: Int, onResult: (LoginResult) -> Unit) = startForResult(context, from, isLoginOnly = forceLogin, requestCode = requestCode, onResult = onResult)

        /**
         * Builds the LoginResult from the raw result. The third value needs RESULT_OK and a
         * non-anonymous user, and the fourth needs the intent flag. Backing out without setResult
         * gives RESULT_CANCELED, so every boolean is false.
         */
        private fun deliverResult(onResult: (LoginResult) -> Unit, requestCode: Int, resultCode: Int, data: Intent?) {
            onResult.invoke(LoginResult(resultCode, resultCode == Activity.RESULT_OK,
                (resultCode == Activity.RESULT_OK) && !FlipboardManager.instance.user.isAnonymous(),
                data != null && data.getBooleanExtra("logged_into_existing_account", false), data))
        }
    }

    /**
     * Holds what the activity must not lose between instances: the page, the input state, the last
     * checked input, the completion flag and the sign-in hint. A fresh instance starts on BUTTONS
     * with INPUT_EMAIL.
     */
    class LoginState(private val branchProvider: BranchProvider) : ReaderStateViewModel() {
        private var initialized = false
        private var currentPage = LoginStep.BUTTONS
        private var lastCheckedInput = ""
        private var inputState = InputState.INPUT_EMAIL
        private var loginCompleted = false
        /**
         * Passed to SignInManager.signIn and signUp; clearEmailStep resets it to null.
         */
        private var signInHint: String? = null
        fun getSignInHint() = signInHint

        fun setSignInHint(signInHint: String?) {
            this.signInHint = signInHint
        }

        /**
         * Feeds firstLaunchCategory, which uses the branch_firstlaunch category only when this
         * reports true during first launch.
         */
        fun isBranchReady() = branchProvider.isOpenedFirstLaunchViaBranch()

        /**
         * Runs the block only once for each LoginState; later calls do nothing.
         */
        fun initialize(initialization: LoginState.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization.invoke(this)
            }
        }

        fun getCurrentPage() = currentPage

        fun setCurrentPage(currentPage: LoginStep) {
            this.currentPage = currentPage
        }

        fun getLastCheckedInput() = lastCheckedInput

        fun setLastCheckedInput(lastCheckedInput: String) {
            this.lastCheckedInput = lastCheckedInput
        }

        fun getInputState(): InputState = inputState

        fun setInputState(inputState: InputState) {
            this.inputState = inputState
        }

        /**
         * Checked in onDestroy to choose whether to log a failed exit.
         */
        fun isLoginCompleted() = loginCompleted

        fun setLoginCompleted(loginCompleted: Boolean) {
            this.loginCompleted = loginCompleted
        }
    }
}
