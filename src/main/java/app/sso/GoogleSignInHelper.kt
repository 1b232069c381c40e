package app.sso

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import ads2.SignInManager

/**
 * Google sign-in through the device's Google accounts: the user picks an account, and an OAuth
 * token for the provider's scope is asked for that account. The token goes to the callback.
 */
internal class GoogleSignInHelper(
    activity: ComponentActivity,
    private val provider: Provider,
    private val requestCode: Int,
    private val callback: SignInCallback
) : SsoLoginHandler {

    enum class Provider(val serviceId: String, val scope: String) {
        Google("google", "oauth2:email profile"),
        YouTube("youtube", "oauth2:https://www.googleapis.com/auth/youtube")
    }

    /** Lets the user pick an account; the result comes back through onActivityResult. */
    fun start(activity: ComponentActivity) = login(activity)

    override fun login(activity: ComponentActivity) {
        val intent = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
        activity.startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != this.requestCode) {
            return false
        }
        val accountName = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (resultCode != Activity.RESULT_OK || accountName == null) {
            callback.onSignInAborted(SignInManager.SignInMethod.google)
            return true
        }
        val account = Account(accountName, data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE) ?: "com.google")
        AccountManager.get(activity).getAuthToken(account, provider.scope, null, activity, { future ->
            try {
                val token = future.result.getString(AccountManager.KEY_AUTHTOKEN)
                if (token != null) {
                    callback.onTokenReceived(provider.serviceId, token, null, null)
                } else {
                    callback.onSignInError(provider.serviceId, null, "no_token")
                }
            } catch (e: Exception) {
                callback.onSignInError(provider.serviceId, e.message, e.javaClass.simpleName)
            }
        }, null)
        return true
    }
}
