/*
 * Builds a settings screen in code for overriding ad behaviour, split into a Flint category and a
 * GAM category, with keyed rows stored in the "flipboard_settings" preferences file. The Flint ad,
 * Flint order and pre-roll rows open a dialog from FlintOverrides or AdUnitOverrides on tap and
 * hand it a callback that re-reads the current override into that row's summary. The two
 * checkboxes persist their own values by key, and the debug-menu checkbox also shows a restart
 * dialog when it changes. The ad unit row opens AdOverridesFragment instead, and a
 * shared-preferences listener registered in onCreate and removed in onDestroy refreshes its
 * summary.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.AdUnitOverrides
import flipboard.service.AppPreferences
import flipboard.service.FlintOverrides

class AdSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Held in a field so the same instance is registered and unregistered, and because
     * SharedPreferences keeps only a weak reference to its listeners, so a lambda created inline
     * at registration could be garbage collected.
     */
    private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener(::onGamUnitIdOverrideChanged)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must run before any preference is created so that keyed rows such as the checkboxes read
        // and write this file rather than the default one.
        preferenceManager.setSharedPreferencesName(
            "flipboard_settings"
        )

        val ctx = requireContext()

        val screen = preferenceManager.createPreferenceScreen(ctx)

        addFlintCategory(ctx, screen)
        addGamCategory(ctx, screen)

        // Set only after both categories are filled, so the screen is bound with its full
        // hierarchy.
        setPreferenceScreen(screen)
    }

    private fun addFlintCategory(ctx: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(ctx)
        category.setTitle("Flint")

        category.setIconSpaceReserved(false)
        // The category is attached to the screen before any child is added, because a child added
        // to a group takes the group's preference manager, which a detached category lacks.
        screen.addPreference(category)

        val flintAdOverride = Preference(ctx)
        flintAdOverride.setTitle("Ad override")
        flintAdOverride.setSummary(getAdOverrideSummary())
        // The framework treats the listener's Boolean result as whether the click was handled.
        flintAdOverride.setOnPreferenceClickListener {
            openAdOverrideEditor(ctx, flintAdOverride, it)
        }
        flintAdOverride.setIconSpaceReserved(false)

        category.addPreference(flintAdOverride)

        val flintOrderOverride = Preference(ctx)
        flintOrderOverride.setTitle("Order override")
        flintOrderOverride.setSummary(getOrderOverrideSummary())
        flintOrderOverride.setOnPreferenceClickListener {
            openOrderOverrideEditor(ctx, flintOrderOverride, it)
        }
        flintOrderOverride.setIconSpaceReserved(false)

        category.addPreference(flintOrderOverride)
    }

    private fun openAdOverrideEditor(ctx: Context, preference: Preference, it: Preference): Boolean {
        // The lambda refreshes this row's summary whenever the dialog calls it back; the method
        // then returns true so the click counts as handled.
        FlintOverrides.showAdOverrideDialog(ctx) { this.refreshAdOverrideSummary(preference) }
        return true
    }

    private fun refreshAdOverrideSummary(adOverridePref: Preference) {
        adOverridePref.setSummary(getAdOverrideSummary())
    }

    private fun getAdOverrideSummary(): String {
        // A null override falls back to the placeholder text, so the summary is never empty.
        return FlintOverrides.getAdOverride2() ?: "(No override)"
    }

    private fun openOrderOverrideEditor(ctx: Context, preference: Preference, it: Preference): Boolean {
        FlintOverrides.showOrderOverrideDialog(ctx) { this.refreshOrderOverrideSummary(preference) }
        return true
    }

    private fun refreshOrderOverrideSummary(orderOverridePref: Preference) {
        orderOverridePref.setSummary(getOrderOverrideSummary())
    }

    private fun getOrderOverrideSummary(): String {
        return FlintOverrides.getOrderOverride2() ?: "(No override)"
    }

    private fun addGamCategory(ctx: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(ctx)
        category.setTitle("GAM")

        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        val enableDfpDirectRequest = CheckBoxPreference(ctx)
        // The key makes the checkbox persist its state; with no stored value it starts unchecked
        // from the default.
        enableDfpDirectRequest.setKey("pref_key_enable_dfp_direct_request")
        enableDfpDirectRequest.setTitle("Enable GAM direct request")
        enableDfpDirectRequest.setDefaultValue(false)

        enableDfpDirectRequest.setIconSpaceReserved(false)
        category.addPreference(enableDfpDirectRequest)

        val enableDfpDebugMenu = CheckBoxPreference(ctx)
        enableDfpDebugMenu.setKey("pref_key_enable_dfp_debug_menu_in_toolbar")
        enableDfpDebugMenu.setTitle("Enable GAM debug menu in Toolbar overflow")
        enableDfpDebugMenu.setSingleLineTitle(false)
        enableDfpDebugMenu.setDefaultValue(false)
        // Returning true from this listener lets the checkbox store the new value; the restart
        // dialog is shown in addition to that, not instead of it.
        enableDfpDebugMenu.setOnPreferenceChangeListener { _: Preference, newValue: Any? ->
            this.onGamDebugMenuChanged(ctx, enableDfpDebugMenu, newValue)
        }

        enableDfpDebugMenu.setIconSpaceReserved(false)
        category.addPreference(enableDfpDebugMenu)

        val gamAdUnitIdOverride = Preference(ctx)
        // This is the key that onGamUnitIdOverrideChanged passes to findPreference to locate the
        // row.
        gamAdUnitIdOverride.setKey("pref_key_ad_unit_id_override_picker")
        // Keeps the row's view looking enabled even if the preference itself is disabled.
        gamAdUnitIdOverride.setShouldDisableView(false)
        gamAdUnitIdOverride.setTitle("GAM Ad Unit ID Override")
        gamAdUnitIdOverride.setSummary(AdUnitOverrides.getOverrideSummary())
        // Tapping the row asks the host, through the fragment's start-fragment callback, to open
        // AdOverridesFragment by class name, so no click listener is needed.
        gamAdUnitIdOverride.setFragment(AdOverridesFragment::class.java.name)

        gamAdUnitIdOverride.setIconSpaceReserved(false)
        category.addPreference(gamAdUnitIdOverride)

        val gamPreRollOverride = Preference(ctx)
        gamPreRollOverride.setTitle("Pre-roll Ad Unit ID Override")
        gamPreRollOverride.setSummary(getPreRollSummary())
        gamPreRollOverride.setOnPreferenceClickListener {
            openPreRollEditor(ctx, gamPreRollOverride, it)
        }

        gamPreRollOverride.setIconSpaceReserved(false)
        category.addPreference(gamPreRollOverride)
    }

    private fun onGamDebugMenuChanged(ctx: Context, enableDfpDebugMenu: CheckBoxPreference, newValue: Any?): Boolean {
        // newValue arrives as Any?, so only a Boolean true reads "enabled"; false, null or any
        // other value yields "GAM debug menu disabled".
        AppRestarter.showRestartDialog(ctx, "GAM debug menu " + if (newValue == true) "enabled" else "disabled")
        return true
    }

    private fun openPreRollEditor(ctx: Context, preRollPref: Preference, it: Preference): Boolean {
        AdUnitOverrides.showPrerollOverrideDialog(ctx) { this.refreshPreRollSummary(preRollPref) }
        return true
    }

    private fun refreshPreRollSummary(preRollPref: Preference) {
        preRollPref.setSummary(getPreRollSummary())
    }

    private fun getPreRollSummary(): String {
        return AdUnitOverrides.getPrerollOverride() ?: "(No override)"
    }

    // Keeps the picker's summary in sync when the stored GAM unit id override changes
    private fun onGamUnitIdOverrideChanged(prefs: SharedPreferences, key: String?) {
        // Any other key, or a null key, is ignored.
        when (key) {
            "pref_key_gam_unit_id_override" -> {
                // findPreference returns null if the row is not on the current screen, so the
                // update is skipped instead of failing.
                val gamAdUnitIdOverridePref = findPreference<Preference>("pref_key_ad_unit_id_override_picker")
                gamAdUnitIdOverridePref?.setSummary(AdUnitOverrides.getOverrideSummary())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // super.onCreate builds the preference screen first, so the row already exists before any
        // change can arrive.
        AppPreferences.getSettingsPrefs().registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy to mirror onCreate and stop callbacks into a
        // fragment that is being torn down.
        AppPreferences.getSettingsPrefs().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)

        super.onDestroy()
    }

    companion object
}
