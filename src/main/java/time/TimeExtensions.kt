package time

import android.content.Context

/**
 * This time in seconds, relative to now (see DateFormatter.format); null for a time of 0 or less.
 */
fun Long.format(context: Context): String? = DateFormatter.format(this, context)

/**
 * This time in seconds as a date for display (see DateFormatter.formatDate).
 */
fun Long.toDateString(context: Context): String? = DateFormatter.formatDate(this, context)
