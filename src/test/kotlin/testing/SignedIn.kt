package testing

import ads2.SignInManager
import flipboard.service.FlipboardManager

/** Signs [login] in through the app's SignInManager against the stand-in server and waits until the app holds the account. */
fun signIn(login: String, password: String) {
    StandIn.pointAppAtServer()
    var ended: String? = null
    SignInManager.signIn(login, password, null, false, object : SignInManager.SignInListener {
        override fun onSignInSuccess(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { ended = "ok" }
        override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) { ended = errorMessage ?: "error" }
    })
    await { ended != null }
    org.junit.Assert.assertEquals("ok", ended)
}

/** Undoes [signIn]: the app goes on with an anonymous user, as when the server resets the account. */
fun signOut() = FlipboardManager.instance.resetUserByFlap()
