package flipboard.util

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * Whether the app may show notifications on this device.
 */
object NotificationPolicy {
    /** True when the user has turned the app's notifications off in the system settings. */
    fun blocksNotifications(context: Context): Boolean = !NotificationManagerCompat.from(context).areNotificationsEnabled()
}
