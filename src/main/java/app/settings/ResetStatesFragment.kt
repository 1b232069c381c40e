/*
 * Builds a debug screen in code whose rows each reset one remembered seen or timing state, so that
 * an education prompt or hint can appear again. Three rows remove keys from the settings
 * preferences, two clear a flag through UserCommSeenStore, and one zeroes the privacy policy
 * prompt time and offers a restart. Every click handler returns true to mark the click as handled,
 * and some confirm the reset with a Snackbar.
 */
package app.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.snackbar.Snackbar
import ads2.UserCommSeenStore
import flipboard.service.AppPreferences
import auth.AuthManager

class ResetStatesFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)

        screen.addPreference(Preference(ctx).apply {
            setTitle("Reset Reader View Edu state")
            setOnPreferenceClickListener {
                val editor = AppPreferences.getSettingsPrefs().edit()
                editor.remove("reader_view_visited")
                // apply updates the in-memory values at once and writes to disk in the background;
                // removing a key that is not stored leaves the file unchanged.
                editor.apply()
                return@setOnPreferenceClickListener true
            }
            setIconSpaceReserved(false)
        })

        screen.addPreference(Preference(ctx).apply {
            setTitle("Reset Paywall Indicator hint state")
            setOnPreferenceClickListener {
                val editor = AppPreferences.getSettingsPrefs().edit()
                editor.remove("pref_key_auto_show_paywall_indicator_hint")
                editor.apply()
                return@setOnPreferenceClickListener true
            }
            setIconSpaceReserved(false)
        })

        screen.addPreference(Preference(ctx).apply {
            setTitle("Reset View History EDU")
            setOnPreferenceClickListener {
                val editor = AppPreferences.getSettingsPrefs().edit()
                // Both keys are removed in one edit, so the two states reset together on a single
                // apply.
                editor.remove("view_history_edu_seen")
                editor.remove("view_history_home_edu_seen")
                editor.apply()
                // view is null once the fragment's view is gone; the reset has already happened by
                // then and only the Snackbar is skipped.
                view?.let {
                    Snackbar.make(it, "View History EDU state cleared!", Snackbar.LENGTH_SHORT).show()
                }
                return@setOnPreferenceClickListener true
            }
            setIconSpaceReserved(false)
        })

        screen.addPreference(Preference(ctx).apply {
            setTitle("Reset Personalize EDU")
            setOnPreferenceClickListener {
                // Marks the flag as not seen through the store rather than removing a preference
                // key directly.
                UserCommSeenStore.setSeen("personalize_for_you", false)
                view?.let {
                    Snackbar.make(it, "Personalize EDU state cleared!", Snackbar.LENGTH_SHORT).show()
                }
                return@setOnPreferenceClickListener true
            }
            setIconSpaceReserved(false)
        })

        screen.addPreference(Preference(ctx).apply {
            setTitle("Reset Search more Topics prompt")
            setOnPreferenceClickListener {
                UserCommSeenStore.setSeen("search_more_topics_tooltip", false)
                view?.let {
                    Snackbar.make(it, "Search more topics prompt state cleared", Snackbar.LENGTH_SHORT).show()
                }
                return@setOnPreferenceClickListener true
            }
            setIconSpaceReserved(false)
        })

        screen.addPreference(Preference(ctx).apply {
            setTitle("Reset Privacy Policy Updated prompt")
            setOnPreferenceClickListener {
                // Sets the stored prompt time to 0; as the dialog text says, the prompt only shows
                // on a cold launch, which is why a restart is offered.
                AuthManager.setPrivacyPolicyPromptTime(0L)
                AppRestarter.showRestartDialog(
                    ctx, "Privacy Policy Updated prompt state cleared",
                    "Prompt only appears on cold launch",
                )
                return@setOnPreferenceClickListener true
            }
            setIconSpaceReserved(false)
        })

        // All six rows are independent, so their order on the screen is only the order they are
        // added here.
        setPreferenceScreen(screen)
    }
}
