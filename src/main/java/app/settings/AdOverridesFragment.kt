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
import so.isNotNullOrEmpty

class AdOverridesFragment : PreferenceFragmentCompat() {
    /**
     * One field spans every category, so choosing a row in one category affects the row last
     * selected in any other.
     */
    private var selectedOverride: CheckBoxPreference? = null

	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())

        Preference(screen.o()).apply {
            N0("<Un-set override>")
            K0("disables the override")
            F0 {
                // Clears both name and ID, so no override stays in effect.
                selectedOverride?.W0(false)
                AdUnitOverrides.setUnitIdOverrideName(null)
                AdUnitOverrides.setUnitIdOverride(null)
                true
            }
            z0(false)
        }.also {
            screen.V0(it)
        }

        PreferenceCategory(screen.o()).apply {
            N0("Custom Overrides")
            z0(false)
        }.also {
            screen.V0(it)
            addCustomOverrides(it)
        }

        addOverridesCategory(screen, "Ad Product Overrides", ConfigLoader.getConfig().adProductOverrides)
        addOverridesCategory(screen, "Ad Engineering Overrides", ConfigLoader.getConfig().adEngineeringOverrides)

        setPreferenceScreen(screen)
    }

    private fun addCustomOverrides(category: PreferenceCategory) {
        Preference(category.o()).apply {
            N0("<Add custom>")
            K0("make sure to select it afterwards")
            F0 {
                // Once the dialog reports back, the category is emptied and rebuilt so the new
                // custom ID appears as a row.
                AdUnitOverrides.showCustomUnitIdDialog(o()) {
                    category.d1()
                    addCustomOverrides(category)
                }
                true
            }
            z0(false)
        }.also {
            category.V0(it)
        }

        // Custom IDs have no name, so their rows show the ID as title and no summary.
        AdUnitOverrides.getUnitIdCustomOverrides()?.forEach { customId ->
            addOverridePreference(category, null, customId)
        }

        // The delete row appears only when at least one custom ID exists; null and empty lists
        // both hide it.
        if (AdUnitOverrides.getUnitIdCustomOverrides().isNotNullOrEmpty()) {
            Preference(category.o()).apply {
                N0("<Delete all custom>")
                K0("clears the custom overrides list")
                F0 {
                    // After clearing, the rebuild leaves only the add row.
                    AdUnitOverrides.setUnitIdCustomOverrides(null)
                    category.d1()
                    addCustomOverrides(category)
                    true
                }
                z0(false)
            }.also {
                category.V0(it)
            }
        }
    }

    private fun addOverridesCategory(parent: PreferenceScreen, categoryTitle: String, overridesMap: Map<String, String>) {
        PreferenceCategory(parent.o()).apply {
            N0(categoryTitle)
            z0(false)
        }.also {
            parent.V0(it)

            overridesMap.forEach { (name, id) ->
                addOverridePreference(it, name, id)
            }
        }
    }

    private fun addOverridePreference(category: PreferenceCategory, adUnitName: String?, adUnitId: String?) {
        val context = category.o()

        RadioButtonPreference(context).apply {
            // Named overrides show the name as title and the ID as summary; nameless ones show the
            // ID as title with no summary.
            N0(adUnitName ?: adUnitId)
            K0(if (adUnitName != null) adUnitId else null)
            // If the same ID appears in several categories, each such row matches, and
            // selectedOverride ends as the last one built.
            W0(AdUnitOverrides.getUnitIdOverride() == adUnitId)

            if (V0()) {
                this@AdOverridesFragment.selectedOverride = this
            }

            F0 {
                if (this@AdOverridesFragment.selectedOverride != this) {
                    this@AdOverridesFragment.selectedOverride?.W0(false)
                    this@AdOverridesFragment.selectedOverride = this
                }

                // The name is written even when null, so a name from an earlier override does not
                // linger beside a custom ID.
                AdUnitOverrides.setUnitIdOverrideName(adUnitName)
                AdUnitOverrides.setUnitIdOverride(adUnitId)
                true
            }

            z0(false)
        }.also {
            category.V0(it)
        }
    }
}
