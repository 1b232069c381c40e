/*
 * Builds a settings screen with two groups: a single checkbox that turns FLog on or off through
 * FlogController, and one checkbox per legacy logger name that flips that logger's enabled flag.
 * onCreatePreferences points the preference manager at its shared preferences file first, then the
 * two builders add their categories to a fresh screen before it is installed.
 */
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
            setTitle("FLog")
            setIconSpaceReserved(false)
        }.also(screen::addPreference)
            .also {
            CheckBoxPreference(context).apply {
                setKey("pref_key_flogging_enabled")
                setTitle("Enable FLogs")
                setDefaultValue(false)
                setOnPreferenceChangeListener { pref, isChecked ->
                    onFlogToggled(pref, isChecked)
                }
                setIconSpaceReserved(false)
                it.addPreference(this)
            }
        }
    }

    private fun onFlogToggled(preference: Preference, isChecked: Any?): Boolean {
        // Only a Boolean true enables FLog; any other new value disables it. Returning true lets
        // the checkbox keep and store the change.
        FlogController.setEnabled(isChecked == true)
        return true
    }

    private fun addLegacyLogSettings(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            setTitle("Legacy logs")
            setIconSpaceReserved(false)
            screen.addPreference(this)
        }.also {
            for (name in Logger.getLoggerNames()) {
                CheckBoxPreference(context).apply {
                    setTitle(name)
                    setChecked(Logger.getLogger(name).isEnabled)
                    setOnPreferenceClickListener { onLegacyLogToggled(name, it) }
                    setIconSpaceReserved(false)
                    it.addPreference(this)
                }
            }
        }
    }

    private fun onLegacyLogToggled(name: String, preference: Preference): Boolean {
        val logger = Logger.getLogger(name)
        // Flips the logger rather than reading the checkbox, so the two stay in step only because
        // each checkbox starts from the logger's current state.
        logger.isEnabled = !logger.isEnabled
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        addFlogSetting(context, screen)
        addLegacyLogSettings(context, screen)
        preferenceScreen = screen
    }
}
