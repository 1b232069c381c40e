package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.util.Logger
import logging.FlogController

class FlogSettingsFragment: PreferenceFragmentCompat() {

    private fun addFlogSetting(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            N0("FLog")
            z0(false)
        }.also(screen::V0)
            .also {
            CheckBoxPreference(context).apply {
                B0("pref_key_flogging_enabled")
                N0("Enable FLogs")
                s0(false)
                // The new value arrives as Any?. Comparing with == true treats null or a
                // non-Boolean as disabled.
                E0 { pref, isChecked ->
                    onFlogToggled(pref, isChecked)
                }
                z0(false)
                it.V0(this)
            }
        }
    }

    private fun onFlogToggled(preference: Preference, isChecked: Any?): Boolean {
        FlogController.setEnabled(isChecked == true)
        return true
    }

    private fun addLegacyLogSettings(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            N0("Legacy logs")
            z0(false)
            screen.V0(this)
        }.also {
            for (name in Logger.getLoggerNames()) {
                CheckBoxPreference(context).apply {
                    N0(name)
                    // The initial state comes from the logger itself, not from stored preferences.
                    W0(Logger.getLogger(name).isEnabled)
                    F0 { onLegacyLogToggled(name, it) }
                    z0(false)
                    it.V0(this)
                }
            }
        }
    }

    private fun onLegacyLogToggled(name: String, preference: Preference): Boolean {
        val logger = Logger.getLogger(name)
        // This flips the logger's own flag rather than reading the checkbox. The two stay in step
        // only because every click toggles both.
        logger.isEnabled = !logger.isEnabled
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.r("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        addFlogSetting(context, screen)
        addLegacyLogSettings(context, screen)
        preferenceScreen = screen
    }
}
