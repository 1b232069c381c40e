package app.sso

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity

/**
 * One single sign-on provider: starts its sign-in and takes the activity results meant for it.
 */
internal interface SsoLoginHandler {
    fun login(activity: ComponentActivity)

    /**
     * Returns true when the result belonged to this provider.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
