/*
 * Numbers the login flow's steps and names each one for usage reporting.
 */
package flipboard.activities

enum class LoginStep(val index: Int, val usageName: String) {
    BUTTONS(0, "connect"),
    EMAIL_INPUT(1, "enter_credential"),
    DETAILS_INPUT(2, "create_profile"),
    LOGIN_LINK_CHECK_EMAIL(3, "login_link"),
}
