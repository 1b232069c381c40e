package helpers

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/**
 * The request for the permission to post notifications. It must be registered while the activity
 * is being constructed, before onCreate; the system keeps the user's answer.
 */
object PushPermissionLauncher {
    fun registerForPermission(activity: ComponentActivity): ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
}
