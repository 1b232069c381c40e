package common

import android.content.SharedPreferences

/**
 * Reads of shared preferences that may hold nothing.
 */
object SharedPrefsHelper {
    /** The string stored under [key], or null when there is none. */
    @JvmStatic
    fun stringOrNull(prefs: SharedPreferences, key: String): String? = prefs.getString(key, null)
}
