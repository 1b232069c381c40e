package timeformat

import android.content.Context
import android.text.format.DateUtils
import java.util.Date

/** This time (epoch milliseconds) as a date. */
fun Long.toDate(): Date = Date(this)

/** The date in the user's format, with the time of day when [includeTime] is set. */
fun Date.formatDate(context: Context, includeTime: Boolean): String {
    val flags = if (includeTime) DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME else DateUtils.FORMAT_SHOW_DATE
    return DateUtils.formatDateTime(context, time, flags)
}
