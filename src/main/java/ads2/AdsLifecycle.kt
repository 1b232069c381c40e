package ads2

import android.app.Activity
import com.adjust.sdk.Adjust

/**
 * Tells the ad-attribution SDK when a screen of the app comes to the foreground, so its sessions
 * follow the app's use.
 */
object AdsLifecycle {
    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        Adjust.onResume()
    }
}
