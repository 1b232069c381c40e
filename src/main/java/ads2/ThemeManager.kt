/*
 * Stores the night-mode choice as an enum ordinal in settings preferences and passes its mode to
 * AppCompatDelegate. saveThemeOption writes the value and then reapplies it.
 */
package ads2

import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import flipboard.core.R
import flipboard.service.SettingsPreferences

/**
 * Applies and stores the day/night theme option.
 *
 */
object ThemeManager {

    fun applyTheme() {
        AppCompatDelegate.setDefaultNightMode(loadThemeOption().mode)
    }

    fun loadThemeOption(): ThemeOption {
        // With nothing stored, API 29 and up follows the system setting, while older versions
        // default to light.
        val default = if (Build.VERSION.SDK_INT >= 29) ThemeOption.SYSTEM else ThemeOption.LIGHT
        val ordinal = SettingsPreferences.getSettingsPrefs().getInt("pref_key_day_night_mode", default.ordinal)
        // Because stored values are ordinals, reordering the ThemeOption entries changes which
        // option a saved setting maps to.
        return ThemeOption.entries[ordinal]
    }

    fun saveThemeOption(value: ThemeOption) {
        val prefs = SettingsPreferences.getSettingsPrefs()
        val editor = prefs.edit()
        editor.putInt("pref_key_day_night_mode", value.ordinal)
        editor.apply()

        applyTheme()
    }

    enum class ThemeOption(val displayNameResId: Int, val mode: Int, val requiresApi29: Boolean = false) {
        SYSTEM(R.string.theme_option_follow_system, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, requiresApi29 = true),
        LIGHT(R.string.theme_option_light, AppCompatDelegate.MODE_NIGHT_NO),
        DARK(R.string.theme_option_dark, AppCompatDelegate.MODE_NIGHT_YES)
    }
}
