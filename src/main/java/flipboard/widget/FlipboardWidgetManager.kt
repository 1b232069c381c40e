package flipboard.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger
import text.IntentFlags

/**
 * Holds the home screen widgets' settings (which section each widget shows, how often they
 * refresh) and one [SectionWidgetUpdater] for each section a widget shows.
 */
class FlipboardWidgetManager private constructor(private val context: Context) {
    val logger = Logger("widget")
    private val updaters = mutableMapOf<String, SectionWidgetUpdater>()

    /** The section the widget shows; the user's cover stories unless one was chosen for it. */
    fun getSectionIdForWidget(appWidgetId: Int): String? =
        getPrefs().getString(KEY_WIDGET_SECTION_PREFIX + appWidgetId, null)
            ?: FlipboardManager.instance.user.coverStories?.sectionId

    fun setSectionIdForWidget(appWidgetId: Int, sectionId: String) {
        getPrefs().edit().putString(KEY_WIDGET_SECTION_PREFIX + appWidgetId, sectionId).apply()
    }

    fun removeWidget(appWidgetId: Int) {
        getPrefs().edit().remove(KEY_WIDGET_SECTION_PREFIX + appWidgetId).apply()
    }

    /**
     * The updater of the widget's section, created (and its section loaded) on first use, and again when the section
     * under that id is another one (another user's).
     */
    internal fun getUpdater(appWidgetId: Int): SectionWidgetUpdater? {
        val sectionId = getSectionIdForWidget(appWidgetId) ?: return null
        val section: Section = FlipboardManager.instance.user.findSection(sectionId) ?: return null
        updaters[sectionId]?.takeIf { it.section === section }?.let { return it }
        updaters[sectionId]?.dispose()
        return SectionWidgetUpdater(context, section).also { updaters[sectionId] = it }
    }

    companion object {
        private const val PREFS_NAME = "flipboard_widget"
        private const val KEY_UPDATE_INTERVAL = "pref_key_widget_update_interval_millis"
        private const val KEY_WIDGET_SECTION_PREFIX = "pref_key_widget_section_"

        private var instance: FlipboardWidgetManager? = null

        @JvmStatic
        fun getInstance(): FlipboardWidgetManager =
            instance ?: FlipboardWidgetManager(FlipboardManager.instance.context.applicationContext).also { instance = it }

        @JvmStatic
        fun getPrefs(): SharedPreferences =
            FlipboardManager.instance.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        @JvmStatic
        fun getUpdateInterval(): UpdateInterval {
            val millis = getPrefs().getLong(KEY_UPDATE_INTERVAL, UpdateInterval.NEVER.millis)
            return UpdateInterval.entries.firstOrNull { it.millis == millis } ?: UpdateInterval.NEVER
        }

        /** Stores the interval and sets (or, for NEVER, cancels) the repeating widget refresh. */
        @JvmStatic
        fun setUpdateInterval(interval: UpdateInterval) {
            getPrefs().edit().putLong(KEY_UPDATE_INTERVAL, interval.millis).apply()
            val context = FlipboardManager.instance.context
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // One alarm for each widget size. The refresh carries no widget ids, so each time it
            // goes off it reaches the widgets of that size on the home screen then.
            listOf(FlipboardWidgetSmall::class.java, FlipboardWidgetMedium::class.java).forEach { widgetClass ->
                val refreshIntent = Intent(context, widgetClass).apply {
                    action = WidgetActions.Action.ACTION_WIDGET_REFRESH.keyValue
                }
                val pendingIntent = PendingIntent.getBroadcast(
                    context, 0, refreshIntent, IntentFlags.pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)
                )
                alarmManager.cancel(pendingIntent)
                if (interval != UpdateInterval.NEVER) {
                    alarmManager.setInexactRepeating(
                        AlarmManager.RTC, System.currentTimeMillis() + interval.millis, interval.millis, pendingIntent
                    )
                }
            }
        }

        enum class UpdateInterval(val millis: Long, val displayNameResId: Int) {
            NEVER(0L, R.string.widget_update_interval_never),
            HOURLY(AlarmManager.INTERVAL_HOUR, R.string.widget_update_interval_hourly),
            HALF_DAY(AlarmManager.INTERVAL_HALF_DAY, R.string.widget_update_interval_half_day),
            DAILY(AlarmManager.INTERVAL_DAY, R.string.widget_update_interval_daily),
        }
    }
}
