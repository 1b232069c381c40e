/*
 * Lists the content guide editions as radio rows, with a system-default entry first, and applies
 * the one the user picks. The current choice lives in one-element arrays that every row's click
 * listener shares. A change moves the currentEdition flag and updates language, locale and
 * selected edition in ContentGuideManager. It then reloads the guide and saves the user's
 * sections.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.model.ConfigEdition
import flipboard.preference.RadioButtonPreference
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import observers.EmptyConsumer

/**
 * Settings screen that allows you to change content guide edition.
 */
class EditionSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        // A synthetic entry whose language and locale carry the sentinel string that is passed to
        // ContentGuideManager when this entry is picked.
        val systemDefault = ConfigEdition().apply {
            displayName = context.getString(R.string.settings_content_guide_system_default)
            language = "use_system_default"
            locale = "use_system_default"
        }
        // toMutableList makes a copy, so adding the default at the front leaves the manager's list
        // unchanged.
        val optionList = ContentGuideManager.editions.toMutableList().apply {
            add(0, systemDefault)
        }

        // Falls back to the system default when no edition is flagged as current.
        val selectedOption = arrayOf(optionList.firstOrNull { it.currentEdition } ?: systemDefault)
        val checkedPreference = arrayOfNulls<RadioButtonPreference>(1)

        optionList.forEach { option ->
            RadioButtonPreference(context).apply {
                setTitle(option.displayName)
                setChecked(option == selectedOption[0])
                setIconSpaceReserved(false)

                if (isChecked()) {
                    checkedPreference[0] = this
                }

                setOnPreferenceClickListener {
                    // Clicking the row that is already checked does nothing except return true.
                    if (checkedPreference[0] != this) {
                        (checkedPreference[0] as? CheckBoxPreference)?.setChecked(false)
                        checkedPreference[0] = this

                        // Moves the current flag from the old option to the new one.
                        selectedOption[0].currentEdition = false
                        selectedOption[0] = option
                        option.currentEdition = true

                        ContentGuideManager.setContentGuideLanguage(option.language)
                        ContentGuideManager.setContentGuideLocale(selectedOption[0].locale)
                        ContentGuideManager.selectedEdition = selectedOption[0]

                        // Subscribing starts the guide load with the new settings; the result is
                        // discarded.
                        ContentGuideManager.getContentGuide().subscribe(EmptyConsumer())

                        FlipboardManager.instance.user.saveSections()
                    }
                    true
                }

            }.also {
                screen.addPreference(it)
            }
        }

        (checkedPreference[0] as? CheckBoxPreference)?.run(::scrollToPreference)
        setPreferenceScreen(screen)
    }
}
