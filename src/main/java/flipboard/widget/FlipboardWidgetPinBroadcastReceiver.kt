package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Told by the system once the widget the settings asked to pin is on the home screen; it has the
 * new widget filled at once.
 */
class FlipboardWidgetPinBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlipboardWidgetMedium::class.java))
        FlipboardWidgetManager.getInstance().logger.d("widget pinned")
        context.sendBroadcast(Intent(context, FlipboardWidgetMedium::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        })
    }
}
