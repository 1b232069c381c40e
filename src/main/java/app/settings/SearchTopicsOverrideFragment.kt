/*
 * Shows a single list setting, persisted as a string under "pref_key_search_more_topics_override"
 * in the "flipboard_settings" file, for choosing an override of the no dynamic sections test.
 */
package app.settings

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

class SearchTopicsOverrideFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.setSharedPreferencesName(
            "flipboard_settings"
        )

        val ctx = requireContext()

        val screen = preferenceManager.createPreferenceScreen(ctx)

        screen.addPreference(ListPreference(ctx).apply {
            setKey("pref_key_search_more_topics_override")
            setTitle("Override no dynamic sections test (739)")
            // The summary shows the label of the stored value, so a stored "4" shows "Title change
            // only".
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override no dynamic sections test (739)")
            setEntries(
                arrayOf(
                    "No Override", "Hint Only",
                    "Title change only", "Both Hint and Title change"
                )
            )
            // Entries and values pair by index, so "Hint Only" stores "3"; both arrays must keep
            // the same length and order.
            setEntryValues(arrayOf("0", "3", "4", "5"))
            // Used while nothing is stored yet, so the summary then reads "No Override".
            setDefaultValue("0")
            setIconSpaceReserved(false)
        })

        setPreferenceScreen(screen)
    }
}
