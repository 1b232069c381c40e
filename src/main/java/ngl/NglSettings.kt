package ngl

import flipboard.service.SettingsPreferences

/**
 * The reading mode the user picked in the display settings: scroll (NGL) or flip. It is stored in
 * the settings prefs under "pref_key_ngl_toggle", the key the settings screen listens to.
 */
object NglSettings {
    fun isScrollMode() = SettingsPreferences.settingsPrefs.getBoolean("pref_key_ngl_toggle", false)

    fun setScrollMode(scrollMode: Boolean) =
        SettingsPreferences.settingsPrefs.edit().putBoolean("pref_key_ngl_toggle", scrollMode).apply()
}
