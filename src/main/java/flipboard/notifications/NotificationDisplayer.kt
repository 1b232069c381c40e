package flipboard.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.NotificationMessage
import flipboard.toolbox.usage.UsageEvent

/**
 * Shows a push message as a system notification. Tapping it opens the app's home: at the
 * notifications tab a "showNotifications" link names, or with the section a "showSection" link
 * names opened over it. A message past its expiry time is not shown.
 */
object NotificationDisplayer {

    private const val CHANNEL_ID = "notifications"

    fun showNotification(context: Context, message: NotificationMessage) {
        if (message.expireAt > 0 && message.expireAt < System.currentTimeMillis()) return
        val notificationManager = NotificationManagerCompat.from(context)
        if (!notificationManager.areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val systemManager = context.getSystemService(NotificationManager::class.java)
            systemManager.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.applicationInfo.loadLabel(context.packageManager), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(message.title)
            .setContentText(message.alert)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.alert))
            .setAutoCancel(true)
        if (message.dateSent > 0) {
            builder.setWhen(message.dateSent)
        }
        message.actionURL?.let { url ->
            val uri = Uri.parse(url)
            val subTab = HomeCarouselActivity.Action.SubTabAction(uri.getQueryParameter("tab")).takeIf { "showNotifications".equals(uri.host, ignoreCase = true) }
            val sectionId = uri.lastPathSegment.takeIf { "showSection".equals(uri.host, ignoreCase = true) }
            val intent = HomeCarouselActivity.buildIntent(context, UsageEvent.NAV_FROM_PUSH_NOTIFICATION, subTab, sectionId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            builder.setContentIntent(PendingIntent.getActivity(context, url.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        try {
            notificationManager.notify((message.dateSent xor (message.actionURL?.hashCode()?.toLong() ?: 0L)).toInt(), builder.build())
        } catch (e: SecurityException) {
            // The notification permission was withdrawn meanwhile; nothing is shown.
        }
    }
}
