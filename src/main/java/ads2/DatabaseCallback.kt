package ads2

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

/**
 * Reports account events to the install attribution (Adjust), as the first-launch activation is
 * reported in SignInManager.trackFirstLaunch.
 */
object DatabaseCallback {
    private const val ACCOUNT_CREATED_EVENT_TOKEN = "ADJUST_ACCOUNT_CREATED_EVENT_TOKEN"

    /** A new account was created on this device. */
    @JvmStatic
    fun onAccountCreated() {
        Adjust.trackEvent(AdjustEvent(ACCOUNT_CREATED_EVENT_TOKEN))
    }
}
