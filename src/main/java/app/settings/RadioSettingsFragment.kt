/*
 * Builds a screen of radio rows, one for each theme option this device supports, with the saved
 * option checked. A single variable, selectedPreference, is captured by every click listener and
 * tracks the checked row. A click unchecks the previously tracked row and saves the option only
 * when it differs from the stored one.
 */
package app.settings

import ads2.ThemeManager
import android.os.Build
import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.RadioButtonPreference

class RadioSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val currentThemeOption = ThemeManager.loadThemeOption()
        // Shared by all listeners. It stays null when the saved option has no row, such as an
        // option that requires API 29 on an older device.
        var selectedPreference: RadioButtonPreference? = null

        for (option in ThemeManager.ThemeOption.entries) {
            // Skip subject to SDK version requirement.
            if (option.requiresApi29 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) continue
            val pref = RadioButtonPreference(context)
            pref.setTitle(option.displayNameResId)
            pref.setChecked(option == currentThemeOption)
            if (pref.isChecked()) {
                selectedPreference = pref
            }
            // This listener never checks pref itself; it only unchecks the previously tracked row,
            // records pref as selected, and saves the option.
            pref.setOnPreferenceClickListener { pref2 ->
                fun onOptionSelected(): Boolean {
                    // Uncheck the previously selected item.
                    if (selectedPreference != pref) {
                        selectedPreference?.setChecked(false)
                        selectedPreference = pref
                    }

                    // Save the new selection.
                    if (ThemeManager.loadThemeOption() != option) {
                        ThemeManager.saveThemeOption(option)
                    }

                    return true
                }
                // Returns true, marking the click as handled.
                onOptionSelected()
            }
            pref.setIconSpaceReserved(false)
            screen.addPreference(pref)

        }

        preferenceScreen = screen
    }
}
