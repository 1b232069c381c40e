/*
 * Signs users in through the Twitter SDK as an SsoLoginHandler. login starts
 * TwitterAuthClient.authorize, and the host activity must pass its onActivityResult here so the
 * client can finish the flow. The nested callback then sends either a formatted token string or an
 * error message to the listener. The SDK is set up once per process, before authClient is built.
 */
package app.sso

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import flipboard.core.R
import flipboard.service.FlipboardManager
import com.twitter.sdk.android.core.identity.TwitterAuthClient

internal class TwitterLoginHelper(private val resultListener: AdViewabilityTracker) : SsoLoginHandler {
    /**
     * This init block comes before authClient's initializer in declaration order, so the SDK is
     * ready before TwitterAuthClient is created; moving it below would break that order.
     */
    init {
        initTwitterSdk()
    }

    private val authClient: TwitterAuthClient = TwitterAuthClient()

    override fun login(activity: ComponentActivity) {
        authClient.authorize(activity, TwitterLoginCallback(activity, this))
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Matching the request code lets callers try several handlers in turn; results meant for
        // others return false untouched.
        val isHandledByTwitter = authClient.requestCode == requestCode
        if (isHandledByTwitter) {
            authClient.onActivityResult(requestCode, resultCode, data)
        }
        return isHandledByTwitter
    }

    private class TwitterLoginCallback(private val activity: ComponentActivity, private val loginHelper: TwitterLoginHelper)
        : Callback<TwitterSession>() {
        override fun success(result: Result<TwitterSession>) {
            val authToken = result.data.authToken
            // The resource string receives the token, secret, user name and user id in that order,
            // so its placeholders must match.
            val authTokenString = activity.getString(R.string.sso_access_token_format_twitter)
            val authToken2 = String.format(authTokenString, authToken.token,
                    authToken.secret, result.data.userName,
                    result.data.userId)
            // The provider is reported as "twitter", and both trailing arguments are null.
            loginHelper.resultListener.onLoginSuccess("twitter", authToken2, null, null)
        }

        override fun failure(exception: TwitterException) {
            // The exception's message is passed through as is and may be null.
            loginHelper.resultListener.onLoginFailure("twitter", null, exception.message)
        }
    }

    companion object {
        /**
         * This flag is read and set only inside the synchronized initTwitterSdk, so concurrent
         * constructors still initialize the SDK once.
         */
        private var twitterInitialized: Boolean = false

        @Synchronized
        private fun initTwitterSdk() {
            if (!twitterInitialized) {
                // Uses the app-wide context, not an activity, so the SDK keeps no activity
                // reference.
                val twitterConfigBuilder = TwitterConfig.Builder(FlipboardManager.instance.appContext)
                twitterConfigBuilder.twitterAuthConfig(
                        TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
                Twitter.initialize(twitterConfigBuilder.build())
                twitterInitialized = true
            }
        }
    }
}
