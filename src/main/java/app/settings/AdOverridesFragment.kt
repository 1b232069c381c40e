/*
 * Builds a screen for choosing which ad unit id override is active. It has a row that clears the
 * override, a list of custom ids that rebuilds itself, and one category for each override map in
 * the loaded config. Every selectable row is a radio-style preference. The selectedOverride field
 * holds the checked row across all categories, so picking a row unchecks the previous one. Each
 * choice is written straight to AdUnitOverrides as a name and id pair.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.preference.RadioButtonPreference
import flipboard.service.AdUnitOverrides
import flipboard.service.ConfigLoader
import text.isNotNullOrEmpty

class AdOverridesFragment : PreferenceFragmentCompat() {
    /**
     * The row currently checked in any category, or null when no row matched the stored override.
     */
    private var selectedOverride: CheckBoxPreference? = null

	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())

        Preference(screen.getContext()).apply {
            setTitle("<Un-set override>")
            setSummary("disables the override")
            setOnPreferenceClickListener {
                // Unchecks the current row and stores null for both the name and the id; the field
                // itself keeps pointing at that row.
                selectedOverride?.setChecked(false)
                AdUnitOverrides.setUnitIdOverrideName(null)
                AdUnitOverrides.setUnitIdOverride(null)
                true
            }
            setIconSpaceReserved(false)
        }.also {
            screen.addPreference(it)
        }

        PreferenceCategory(screen.getContext()).apply {
            setTitle("Custom Overrides")
            setIconSpaceReserved(false)
        }.also {
            screen.addPreference(it)
            // The category is filled after it is attached to the screen.
            addCustomOverrides(it)
        }

        addOverridesCategory(screen, "Ad Product Overrides", ConfigLoader.getConfig().adProductOverrides)
        addOverridesCategory(screen, "Ad Engineering Overrides", ConfigLoader.getConfig().adEngineeringOverrides)

        setPreferenceScreen(screen)
    }

    private fun addCustomOverrides(category: PreferenceCategory) {
        Preference(category.getContext()).apply {
            setTitle("<Add custom>")
            setSummary("make sure to select it afterwards")
            setOnPreferenceClickListener {
                // When the dialog's callback runs, the category is emptied and rebuilt, so a newly
                // added id shows up as a row.
                AdUnitOverrides.showCustomUnitIdDialog(getContext()) {
                    category.removeAll()
                    addCustomOverrides(category)
                }
                true
            }
            setIconSpaceReserved(false)
        }.also {
            category.addPreference(it)
        }

        // Custom ids have no name, so each row shows its id as the title and has no summary.
        AdUnitOverrides.getUnitIdCustomOverrides()?.forEach { customId ->
            addOverridePreference(category, null, customId)
        }

        // The delete row appears only when the stored custom list is non-null and non-empty.
        if (AdUnitOverrides.getUnitIdCustomOverrides().isNotNullOrEmpty()) {
            Preference(category.getContext()).apply {
                setTitle("<Delete all custom>")
                setSummary("clears the custom overrides list")
                setOnPreferenceClickListener {
                    AdUnitOverrides.setUnitIdCustomOverrides(null)
                    // Rebuilding after the list is cleared leaves only the add row.
                    category.removeAll()
                    addCustomOverrides(category)
                    true
                }
                setIconSpaceReserved(false)
            }.also {
                category.addPreference(it)
            }
        }
    }

    private fun addOverridesCategory(parent: PreferenceScreen, categoryTitle: String, overridesMap: Map<String, String>) {
        PreferenceCategory(parent.getContext()).apply {
            setTitle(categoryTitle)
            setIconSpaceReserved(false)
        }.also {
            parent.addPreference(it)

            // Each map entry becomes a row titled with its key, with the value, the id, as its
            // summary.
            overridesMap.forEach { (name, id) ->
                addOverridePreference(it, name, id)
            }
        }
    }

    private fun addOverridePreference(category: PreferenceCategory, adUnitName: String?, adUnitId: String?) {
        val context = category.getContext()

        RadioButtonPreference(context).apply {
            setTitle(adUnitName ?: adUnitId)
            setSummary(if (adUnitName != null) adUnitId else null)
            // A row starts checked when its id equals the stored override id.
            setChecked(AdUnitOverrides.getUnitIdOverride() == adUnitId)

            if (isChecked()) {
                // Records the row built last that matched, so a later click on another row can
                // uncheck it.
                this@AdOverridesFragment.selectedOverride = this
            }

            setOnPreferenceClickListener {
                // Clicking the row that is already selected skips the swap but still rewrites the
                // stored values.
                if (this@AdOverridesFragment.selectedOverride != this) {
                    this@AdOverridesFragment.selectedOverride?.setChecked(false)
                    this@AdOverridesFragment.selectedOverride = this
                }

                // The name is null for custom rows, so selecting one stores a null name along with
                // its id.
                AdUnitOverrides.setUnitIdOverrideName(adUnitName)
                AdUnitOverrides.setUnitIdOverride(adUnitId)
                true
            }

            setIconSpaceReserved(false)
        }.also {
            category.addPreference(it)
        }
    }
}
