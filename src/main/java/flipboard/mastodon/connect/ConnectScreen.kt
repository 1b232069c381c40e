/*
 * Lists the screens of the Mastodon connect flow, one of which is shown at a time.
 */
package flipboard.mastodon.connect

enum class ConnectScreen {
    ACCOUNT_CONFIRMATION,
    SIGN_UP_INFORMATION,
    ENTER_INSTANCE
}
