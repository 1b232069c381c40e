package login

import android.content.Intent

/**
 * What the account login screen hands back to the screen that started it: the activity result
 * code, whether it ended with RESULT_OK, whether a (non-anonymous) user is now signed in, whether
 * that user signed into an account that already existed, and the result intent.
 */
class LoginResult(
    val resultCode: Int,
    val isSuccess: Boolean,
    val isLoggedIn: Boolean,
    val loggedIntoExistingAccount: Boolean,
    val data: Intent?
) {
    val isSuccessful: Boolean
        get() = isSuccess
}
