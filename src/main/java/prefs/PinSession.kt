package prefs

import android.content.Context

/** The PIN last accepted by the PIN screen, kept in the app's settings under "last_used". */
object PinSession {
    /** Forgets the accepted PIN, so the next start asks for it again. */
    @JvmStatic
    fun clear(context: Context) {
        context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit().remove("last_used").apply()
    }
}
