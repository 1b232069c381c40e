package flipboard.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.core.R

/** The id FirstLaunchReminderReceiver cancels the reminder under. */
private const val FIRST_LAUNCH_REMINDER_ID = 4

/** Builds the reminder that asks a user who has not signed in to come back; tapping it opens the first-launch cover. */
class NotificationBuilder {
    fun show(context: Context, channelId: String) {
        val notificationManager = NotificationManagerCompat.from(context)
        if (!notificationManager.areNotificationsEnabled()) return
        val appName = context.applicationInfo.loadLabel(context.packageManager)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val systemManager = context.getSystemService(NotificationManager::class.java)
            systemManager.createNotificationChannel(NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(appName)
            .setContentText(context.getString(R.string.first_launch_cover_title_discover_and_share))
            .setAutoCancel(true)
        val intent = Intent(context, FirstLaunchCoverActivity::class.java).putExtra("extra_from_reminder_notification", true)
        builder.setContentIntent(PendingIntent.getActivity(context, FIRST_LAUNCH_REMINDER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        try {
            notificationManager.notify(FIRST_LAUNCH_REMINDER_ID, builder.build())
        } catch (e: SecurityException) {
        }
    }
}
