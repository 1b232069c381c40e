package flipboard.widget

/**
 * The broadcasts the app's home screen widgets get besides the system's update.
 */
object WidgetActions {
    enum class Action(val keyValue: String) {
        /** The widget's section has started loading. */
        ACTION_WIDGET_LOADING("flipboard.widget.action.LOADING"),

        /** The widget's section has finished loading. */
        ACTION_WIDGET_REFRESH("flipboard.widget.action.REFRESH"),
    }
}
