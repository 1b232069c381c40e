package flipboard.widget

import android.appwidget.AppWidgetProvider

/**
 * The small home-screen widget's provider. [SectionWidgetUpdater] sends it the loading, refresh
 * and update broadcasts for the widget ids bound to its section.
 */
class FlipboardWidgetSmall : AppWidgetProvider()
