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
import flipboard.model.NotificationMessage

/**
 * Shows a push message as a system notification. Tapping it opens the message's link in the app;
 * a message past its expiry time is not shown.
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
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.packageName)
            builder.setContentIntent(PendingIntent.getActivity(context, url.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        try {
            notificationManager.notify((message.dateSent xor (message.actionURL?.hashCode()?.toLong() ?: 0L)).toInt(), builder.build())
        } catch (e: SecurityException) {
            // The notification permission was withdrawn meanwhile; nothing is shown.
        }
    }
}
