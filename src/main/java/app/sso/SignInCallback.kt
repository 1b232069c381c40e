package app.sso

import ads2.SignInManager

/**
 * Results of a Google sign-in started by GoogleSignInHelper.
 */
interface SignInCallback {
    fun onTokenReceived(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?)

    fun onSignInAborted(signInMethod: SignInManager.SignInMethod)

    fun onSignInError(serviceId: String, errorMessage: String?, errorType: String?)
}
