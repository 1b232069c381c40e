package testing

import ads2.SignInManager
import org.junit.Assert.assertEquals

/** Signs in with the account's login and password through the app's sign-in; FlipboardManager.resetUserByFlap undoes it. */
fun signInAs(login: String, password: String) {
    var result: String? = null
    SignInManager.signIn(login, password, null, false, object : SignInManager.SignInListener {
        override fun onSignInSuccess(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { result = "ok" }
        override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) { result = errorMessage ?: "error" }
    })
    await { result != null }
    assertEquals("ok", result)
}
