package app.sso

/**
 * Receives the outcome of a single sign-on provider's sign-in.
 */
internal interface AdViewabilityTracker {
    fun onLoginSuccess(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?)

    fun onLoginFailure(serviceId: String, errorType: String?, errorMessage: String?)
}
