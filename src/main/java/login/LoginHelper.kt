package login

import android.content.Intent
import ads2.SignInManager
import ads2.SignInManager.SignInMethod
import ads2.SignInManager.UserCredential
import app.sso.AdViewabilityTracker
import app.sso.GoogleSignInHelper
import app.sso.SignInCallback
import app.sso.SmartLockHelper
import app.sso.SsoLoginHandler
import app.sso.TwitterLoginHelper
import flipboard.activities.FlipboardActivity
import sso.SsoFeature

/**
 * Starts the single sign-on flows of the login screen and its saved-credential lookups, and hands
 * their results to the listener.
 */
class LoginHelper(private val activity: FlipboardActivity, private val listener: LoginHelperListener) {
    private val smartLockHelper: SmartLockHelper? = if (SsoFeature.isEnabled(activity)) SmartLockHelper(activity) else null
    private var ssoHandler: SsoLoginHandler? = null

    private val ssoResultListener = object : AdViewabilityTracker {
        override fun onLoginSuccess(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?) {
            listener.onTokenReceived(serviceId, token, tokenType, apiServerUrl)
        }

        override fun onLoginFailure(serviceId: String, errorType: String?, errorMessage: String?) {
            listener.onSsoError(serviceId, errorMessage, errorType)
        }
    }

    private val googleCallback = object : SignInCallback {
        override fun onTokenReceived(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?) {
            listener.onTokenReceived(serviceId, token, tokenType, apiServerUrl)
        }

        override fun onSignInAborted(signInMethod: SignInMethod) {
            listener.onSignInCancelled(signInMethod)
        }

        override fun onSignInError(serviceId: String, errorMessage: String?, errorType: String?) {
            listener.onSsoError(serviceId, errorMessage, errorType)
        }
    }

    /**
     * Methods without a provider on this build report an SSO error.
     */
    fun signIn(signInMethod: SignInMethod, inFirstLaunch: Boolean, isLoginOnly: Boolean, navFrom: String) {
        when (signInMethod) {
            SignInMethod.google -> ssoHandler = GoogleSignInHelper(activity, GoogleSignInHelper.Provider.Google, REQUEST_CODE_GOOGLE, googleCallback).also { it.start(activity) }
            SignInMethod.twitter -> ssoHandler = TwitterLoginHelper(ssoResultListener).also { it.login(activity) }
            else -> listener.onSsoError(signInMethod.name, null, "provider_unavailable")
        }
    }

    /**
     * Provider 131 is Google's; 133 and 134 are Samsung's, which has no provider on this build.
     */
    fun isProviderAvailable(providerId: Int): Boolean = providerId == PROVIDER_GOOGLE

    fun isAnyProviderAvailable(vararg providerIds: Int): Boolean = providerIds.any { isProviderAvailable(it) }

    /** Facebook has no provider on this build, so signIn cannot start it. */
    fun isFacebookAvailable(): Boolean = hasProvider(SignInMethod.facebook)

    fun isTwitterAvailable(): Boolean = hasProvider(SignInMethod.twitter)

    private fun hasProvider(signInMethod: SignInMethod): Boolean =
        signInMethod == SignInMethod.google || signInMethod == SignInMethod.twitter

    /**
     * Returns true when a lookup was started; its outcome then reaches the callback.
     */
    fun restoreCredential(forgetCurrentAccount: Boolean, callback: CredentialHelper.CredentialCallback): Boolean {
        val helper = smartLockHelper ?: return false
        helper.retrieveCredentials(activity, object : SmartLockHelper.CredentialListener {
            override fun onCredentialRetrieved(userCredential: UserCredential) = callback.onCredentialRetrieved(userCredential)

            override fun onCredentialFailed() = callback.onNoCredential()
        })
        return true
    }

    /**
     * Credentials that came from the store are not saved again.
     */
    fun saveCredential(userCredential: UserCredential?, onComplete: () -> Unit) {
        val helper = smartLockHelper
        if (helper == null || userCredential == null || userCredential.isSavedCredential) {
            onComplete()
            return
        }
        helper.saveCredential(activity, userCredential.email, userCredential.password, onComplete)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ssoHandler?.onActivityResult(activity, requestCode, resultCode, data)
    }

    companion object {
        private const val PROVIDER_GOOGLE = 131
        private const val REQUEST_CODE_GOOGLE = 7141
    }
}
