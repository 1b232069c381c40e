package time

import android.content.Context
import android.text.format.DateUtils
import java.util.concurrent.TimeUnit

/**
 * Times the server sends are in seconds. This turns them into milliseconds and into the text
 * shown beside items and comments: "5 minutes ago" within the last week, the date after that.
 */
object DateFormatter {

    fun toMillis(seconds: Long): Long = TimeUnit.SECONDS.toMillis(seconds)

    fun secondsToMillis(seconds: Long): Long = toMillis(seconds)

    /**
     * [timeSeconds] relative to now; null for a time of 0 or less (no time). [abbreviate] gives
     * the short form ("5 min. ago").
     */
    fun format(timeSeconds: Long, context: Context, abbreviate: Boolean = false): String? {
        if (timeSeconds <= 0) {
            return null
        }
        val millis = toMillis(timeSeconds)
        val now = System.currentTimeMillis()
        return if (now - millis < DateUtils.WEEK_IN_MILLIS) {
            val flags = if (abbreviate) DateUtils.FORMAT_ABBREV_RELATIVE else 0
            DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS, flags).toString()
        } else {
            DateUtils.getRelativeTimeSpanString(context, millis, false).toString()
        }
    }

    fun formatRelativeTime(timeSeconds: Long, context: Context, abbreviate: Boolean = false): String? = format(timeSeconds, context, abbreviate)

    fun formatTimestamp(timeSeconds: Long, context: Context, abbreviate: Boolean = false): String? = format(timeSeconds, context, abbreviate)

    fun formatDate(timeSeconds: Long, context: Context, abbreviate: Boolean = false): String? = format(timeSeconds, context, abbreviate)

    /** As [format], but an empty string for no time, for callers that put it into other text. */
    fun formatRelative(timeSeconds: Long, context: Context, abbreviate: Boolean = false): String = format(timeSeconds, context, abbreviate).orEmpty()
}
