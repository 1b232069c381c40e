package common

import java.util.Locale

/**
 * Formats a length of time for display.
 */
object DurationFormatter {
    /** [seconds] as "m:ss", or "h:mm:ss" from an hour up; for example 75 gives "1:15". */
    @JvmStatic
    fun format(seconds: Long): String {
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val secs = seconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, secs)
        }
    }
}
