package text

import android.app.PendingIntent
import android.os.Build

/** PendingIntent flags with the mutability flag that Android 12 and later require. */
object IntentFlags {

    @JvmStatic
    fun pendingFlags(flags: Int, mutable: Boolean): Int = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mutable -> flags or PendingIntent.FLAG_MUTABLE
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mutable -> flags or PendingIntent.FLAG_IMMUTABLE
        else -> flags
    }

    @JvmStatic
    fun pendingIntentFlags(flags: Int, mutable: Boolean): Int = pendingFlags(flags, mutable)

    @JvmStatic
    fun forPendingIntent(flags: Int, mutable: Boolean): Int = pendingFlags(flags, mutable)
}
