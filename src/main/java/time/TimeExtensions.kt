package time

import android.content.Context

/**
 * This time in seconds, relative to now (see DateFormatter.format); null for a time of 0 or less.
 */
fun Long.format(context: Context): String? = DateFormatter.format(this, context)
