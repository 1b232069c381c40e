/*
 * Builds a settings screen with one radio-style preference per reading mode and checks the one
 * that matches the stored scroll-mode flag. A click on a preference moves the check to it, writes
 * the chosen mode through NglSettings and submits a usage event. All click listeners share one
 * reference to the checked preference. The companion gives other code the label of the current
 * mode without creating the fragment.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import ngl.NglSettings

class DisplayModeFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // Entries keep declaration order, so Flip is listed above Scroll.
        val modes = ReadingMode.entries
        // When the stored flag is false, Flip is the current mode.
        val currentMode = if (NglSettings.isScrollMode()) ReadingMode.Scroll else ReadingMode.Flip

        // Exactly one preference is checked during the loop, so this is set before any click can
        // happen.
        val selected = Ref.ObjectRef<CheckBoxPreference>()
        for (mode in modes) {
            val pref = RadioButtonPreference(context)
            pref.setTitle(mode.displayNameResId) // display name
            pref.setChecked(mode == currentMode) // selected

            if (pref.isChecked()) {
                selected.element = pref
            }

            pref.setOnPreferenceClickListener { _ ->
                if (selected.element != pref) {
                    selected.element?.setChecked(false)
                    selected.element = pref
                }
                // Tapping Scroll stores true and logs toggle_on. Tapping Flip stores false and
                // logs toggle_off.
                val scrollMode = (mode == ReadingMode.Scroll).also { NglSettings.setScrollMode(it) }

                val toggle = if (scrollMode) {
                    UsageEvent.EventAction.toggle_on
                } else {
                    UsageEvent.EventAction.toggle_off
                }
                UsageEvent.create(
                    toggle,
                    UsageEvent.EventCategory.general
                ).apply {
                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.ngl_opt_in_settings)
                }.submit(true)
                // Returning true marks the click as handled.
                true
            }

            pref.setIconSpaceReserved(false)
            preferenceScreen.addPreference(pref)
        }
        // The screen is attached only after every mode's preference has been added.
        setPreferenceScreen(preferenceScreen)
    }

    private enum class ReadingMode(val displayNameResId: Int) {
        Flip(R.string.ngl_opt_in_setting_mode_flip),
        Scroll(R.string.ngl_opt_in_setting_mode_scroll);

    }
    companion object {

        fun getCurrentDisplayNameResId(): Int {
            // The setting is read on every call and mapped to a mode the same way the fragment
            // does.
            val scrollMode = NglSettings.isScrollMode()
            return if (scrollMode) {
                ReadingMode.Scroll.displayNameResId
            } else {
                ReadingMode.Flip.displayNameResId
            }
        }
    }
}
