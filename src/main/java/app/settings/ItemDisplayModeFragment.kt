/*
 * Offers a choice between two ways of opening items, backed by one stored boolean that is true for
 * custom tabs. The fragment builds a radio row for each enum entry, checks the row that matches
 * the boolean and writes the boolean on every click. The companion exposes the boolean, and the
 * label of the current mode, to other code.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.service.SettingsPreferences
import app.prefs.PrefsDelegates
import text.lazyDelegate

/**
 * The entry order sets the row order on screen; each entry carries the string resource used as its
 * label.
 */
private enum class DisplayMode(val displayNameResId: Int) {
    CustomTabs(R.string.item_display_mode_custom_tabs_option),
    LegacyWebview(R.string.item_display_mode_legacy_webview_option),
}

/**
 * Settings screen that allows user to pick their preferred display mode. (in-app-browser)
 */
class ItemDisplayModeFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        // Only the boolean is stored; the enum value is derived from it here.
        val currentDisplayMode = if (customTabsEnabled) DisplayMode.CustomTabs else DisplayMode.LegacyWebview
        val checkedPreference = arrayOfNulls<RadioButtonPreference>(1)

        DisplayMode.entries.forEach { option ->
            RadioButtonPreference(context).apply {
                setTitle(option.displayNameResId)
                setChecked(option == currentDisplayMode)

                if (isChecked()) {
                    checkedPreference[0] = this
                }
                setOnPreferenceClickListener {
                    if (checkedPreference[0] != this) {
                        (checkedPreference[0] as? CheckBoxPreference)?.setChecked(false)
                        checkedPreference[0] = this
                    }

                    // Written on every click, including a click on the checked row, which stores
                    // the same value again.
                    customTabsEnabled = option == DisplayMode.CustomTabs

                    true
                }
                setIconSpaceReserved(false)
            }.also {
                screen.addPreference(it)
            }
        }
        setPreferenceScreen(screen)
    }

    companion object {
        /**
         * Stored under this key in the user prefs with a default of true, so custom tabs are
         * selected until the user changes it.
         */
        private fun createCustomTabsEnabledPref() = PrefsDelegates.booleanPref(SettingsPreferences.userPrefs, "pref_key_item_display_mode_toggle", true)
        /**
         * Created lazily, so the prefs are first accessed when the property is first read or
         * written.
         */
        private val customTabsEnabledPref = lazyDelegate { createCustomTabsEnabledPref() }
        var customTabsEnabled: Boolean by customTabsEnabledPref

        /**
         * Maps the boolean back to its enum and returns that mode's label resource; for example,
         * false gives the legacy web view label.
         */
        fun getCurrentDisplayNameResId(): Int {
            return if (customTabsEnabled) {
                DisplayMode.CustomTabs
            } else {
                DisplayMode.LegacyWebview
            }.displayNameResId
        }
    }
}
