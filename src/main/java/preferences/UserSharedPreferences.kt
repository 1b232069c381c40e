package preferences

import android.content.SharedPreferences

/**
 * The user's own preferences, read and written by [UserPreferenceKey].
 */
class UserSharedPreferences(private val prefs: SharedPreferences) {

    fun getInt(key: UserPreferenceKey, defaultValue: Int): Int = prefs.getInt(key.name, defaultValue)

    fun putInt(key: UserPreferenceKey, value: Int) {
        prefs.edit().putInt(key.name, value).apply()
    }
}
