/*
 * Stores a seen flag for each id in settings preferences, under the fixed prefix followed by the
 * id. Ids never marked read back as false.
 */
package ads2

import flipboard.service.SettingsPreferences

object UserCommSeenStore {

    private const val PREF_KEY = "has_seen_user_comm_"

     private fun String.prefKey() = PREF_KEY + this

    fun hasSeen(id: String): Boolean {
        return SettingsPreferences.getSettingsPrefs().getBoolean(id.prefKey(), false)
    }

    fun setSeen(id: String, hasSeen: Boolean) {
        SettingsPreferences.getSettingsPrefs().edit().putBoolean(id.prefKey(), hasSeen).apply()
    }

}
