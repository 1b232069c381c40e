package app.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.abtest.ExperimentManager

/**
 * Internal screen listing the experiments this client reports, one row per "experiment_group"
 * entry, in the order ExperimentManager joins them.
 */
class ExperimentsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        ExperimentManager.getClientExperimentList()
            .filter { it.isNotBlank() }
            .forEach { entry ->
                screen.addPreference(Preference(context).apply {
                    title = entry.substringBefore('_')
                    summary = entry.substringAfter('_', "")
                    isPersistent = false
                    isIconSpaceReserved = false
                })
            }

        preferenceScreen = screen
    }
}
