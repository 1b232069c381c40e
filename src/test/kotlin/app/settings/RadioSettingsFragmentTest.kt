package app.settings

import ads2.ThemeManager
import androidx.appcompat.app.AppCompatDelegate
import flipboard.core.R
import flipboard.service.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import testing.openSettings
import testing.tapRow

/** A.md S6: the theme chosen in the settings is kept and applied to the app as its night mode. */
@RunWith(RobolectricTestRunner::class)
class RadioSettingsFragmentTest {
    @Test
    fun themeDarkIsSavedAndApplied() {
        val app = RuntimeEnvironment.getApplication()
        try {
            val settings = openSettings()
            settings.tapRow(app.getString(R.string.theme_options_title))
            settings.tapRow(app.getString(R.string.theme_option_dark))
            ShadowLooper.idleMainLooper()
            assertEquals(ThemeManager.ThemeOption.DARK, ThemeManager.loadThemeOption())
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        } finally {
            SettingsPreferences.getSettingsPrefs().edit().remove("pref_key_day_night_mode").commit()
            ThemeManager.applyTheme()
        }
    }
}
