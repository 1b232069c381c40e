package flipboard.activities

import flipboard.core.R

/**
 * The steps of the email page of the account login screen: the texts each shows and whether the
 * password must meet the minimum length (only when a new account is created).
 */
enum class InputState(
    val headerTextResId: Int,
    val subheaderTextResId: Int,
    val buttonTextResId: Int,
    val enforcePasswordCharacterLimit: Boolean
) {
    INPUT_EMAIL(R.string.onboarding_account_sign_up_title, R.string.account_signup_subheader, R.string.next_button, false),
    INPUT_EMAIL_LOGIN_ONLY(R.string.account_login_header, R.string.account_login_subheader, R.string.next_button, false),
    INPUT_PASSWORD_LOGIN(R.string.account_login_header, R.string.fl_account_login_subheader, R.string.login_button, false),
    INPUT_PASSWORD_SIGNUP(R.string.onboarding_account_sign_up_title, R.string.fl_account_signup_subheader, R.string.continue_button, true)
}
