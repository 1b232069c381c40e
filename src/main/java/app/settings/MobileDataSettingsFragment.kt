/*
 * Lists the four mobile data modes as radio buttons, marks the one matching the network manager's
 * stored level, and saves a mode's key when its button is clicked; a stored level that matches no
 * key is treated as Enabled.
 */
package app.settings

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.service.FlipboardManager

class MobileDataSettingsFragment: PreferenceFragmentCompat() {
	companion object {
		fun getCurrentDisplayNameResId(): Int {
			// Example: a stored level of "ondemand" yields OnDemand's name, while a level matching
			// no key yields Enabled's.
			return (MobileDataMode.entries.firstOrNull { it.key == FlipboardManager.instance.networkManager.getMobileDataLevel() } ?: MobileDataMode.Enabled).displayNameResId
		}
	}

	@SuppressLint("RestrictedApi")
	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
		val context = requireContext()
		val screen = preferenceManager.createPreferenceScreen(context)

		val currentDataMode = MobileDataMode.entries.firstOrNull { it.key == FlipboardManager.instance.networkManager.getMobileDataLevel() } ?: MobileDataMode.Enabled
		// Holds the radio currently shown as selected, so a click can clear it and keep only one
		// button checked.
		var checked: CheckBoxPreference? = null

		MobileDataMode.entries.forEach { mode ->
			RadioButtonPreference(context).apply {
				setTitle(mode.displayNameResId)
				setChecked(mode == currentDataMode)
				if (isChecked()) {
					checked = this
				}
				setOnPreferenceClickListener {
					if (checked != this) {
						checked?.setChecked(false)
						checked = this
					}

					// Runs even when the clicked radio was already selected, storing the same key
					// again.
					FlipboardManager.instance.networkManager.setMobileDataLevel(mode.key)
					true
				}
				setIconSpaceReserved(false)
			}.also(screen::addPreference)
		}
		preferenceScreen = screen
	}

	/**
	 * Each key is the value passed to, and compared with, the network manager's mobile data level.
	 */
	private enum class MobileDataMode(val key: String, @param:StringRes val displayNameResId: Int) {
		Enabled("enabled", R.string.settings_mobile_data_enabled),
		OnDemandVideoOnly("ondemand_video_only", R.string.settings_mobile_data_not_load_video_but_load_image),
		OnDemand("ondemand", R.string.settings_mobile_data_not_load_video_and_image),
		Disabled("disabled", R.string.settings_mobile_data_disabled),
	}
}
