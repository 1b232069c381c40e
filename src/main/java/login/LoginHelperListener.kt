package login

import ads2.SignInManager.SignInMethod

/**
 * Results of the single sign-on flows that LoginHelper starts.
 */
interface LoginHelperListener {
    fun onTokenReceived(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?)

    fun onSsoError(serviceId: String, errorMessage: String?, errorType: String?)

    fun onSignInCancelled(signInMethod: SignInMethod)
}
