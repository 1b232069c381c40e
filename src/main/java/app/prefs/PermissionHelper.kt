package app.prefs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import flipboard.service.AppPreferences

/**
 * Runtime permission checks and requests, and the way to the system settings once a permission
 * can no longer be asked for.
 */
object PermissionHelper {

    fun isPermissionGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Must be called while the fragment is being created; [onResult] gets whether the permission
     * was granted.
     */
    fun registerPermissionLauncher(fragment: Fragment, onResult: (Boolean) -> Unit): ActivityResultLauncher<String> {
        return fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            onResult(isGranted)
        }
    }

    /**
     * Shows the system permission dialog and returns true, or returns false when the system would
     * show none: the permission was asked for before and the user has turned it down for good.
     */
    fun requestPermission(activity: Activity, permission: String, launcher: ActivityResultLauncher<String>): Boolean {
        val requestedKey = "pref_key_permission_requested_$permission"
        val prefs = AppPreferences.getSettingsPrefs()
        val askedBefore = prefs.getBoolean(requestedKey, false)
        if (askedBefore && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return false
        }
        prefs.edit().putBoolean(requestedKey, true).apply()
        launcher.launch(permission)
        return true
    }

    /**
     * Opens the app's notification settings for the notification permission, and the app's
     * details page for any other permission.
     */
    fun openPermissionSettings(context: Context, permission: String) {
        val intent = if (permission == Manifest.permission.POST_NOTIFICATIONS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        }
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
