package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import flipboard.core.R
import text.IntentFlags

/**
 * A home screen widget showing the newest items of its section; [itemCount] items a widget. A tap
 * opens the app.
 */
abstract class FlipboardWidget(private val layoutResId: Int, private val itemCount: Int) : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            WidgetActions.Action.ACTION_WIDGET_LOADING.keyValue ->
                widgetIds(context, intent).forEach { updateWidget(context, it, loading = true) }
            WidgetActions.Action.ACTION_WIDGET_REFRESH.keyValue ->
                widgetIds(context, intent).forEach { updateWidget(context, it, loading = false) }
            else -> super.onReceive(context, intent)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { updateWidget(context, it, loading = false) }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { FlipboardWidgetManager.getInstance().removeWidget(it) }
    }

    private fun widgetIds(context: Context, intent: Intent): IntArray =
        intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            ?: AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, javaClass))

    private fun updateWidget(context: Context, appWidgetId: Int, loading: Boolean) {
        val updater = FlipboardWidgetManager.getInstance().getUpdater(appWidgetId)
        val views = RemoteViews(context.packageName, layoutResId)
        views.setTextViewText(R.id.widget_section_title, updater?.section?.title ?: context.getString(R.string.app_name))
        val titles = updater?.items.orEmpty().take(itemCount).joinToString("\n") { it.title.orEmpty() }
        views.setTextViewText(R.id.widget_items, titles)
        views.setViewVisibility(R.id.widget_loading, if (loading) View.VISIBLE else View.GONE)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launchIntent ->
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(context, appWidgetId, launchIntent, IntentFlags.pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT, false))
            )
        }
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
    }
}
