package logging

import flipboard.util.Logger

/**
 * Switches the app's FLogs on and off: the lines written under a [LogTag], which are written
 * while [LogTag.isLoggable], that is while the main logger is enabled.
 */
object FlogController {
    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        Logger.main.isEnabled = enabled
    }
}
