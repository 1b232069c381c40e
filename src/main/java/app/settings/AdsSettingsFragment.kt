package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.AdUnitOverrides
import flipboard.service.ConfigLoader
import flipboard.service.FlintOverrides
import flipboard.service.SettingsPreferences
import app.prefs.PrefsDelegates
import app.prefs.ViewUtils
import ss.m_2
import text.StringUtils
import text.lazyDelegate

class AdsSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Kept in the companion, so every fragment instance reads and writes one value, stored under
     * "last_ad_report_url" in the settings preferences.
     */
    companion object LastAdReportStore {
        private val lastAdReportUrlStore = lazyDelegate(::createLastAdReportUrlProperty)

        var lastAdReportUrl by lastAdReportUrlStore

        private fun createLastAdReportUrlProperty() =
            PrefsDelegates.stringPref(SettingsPreferences.getSettingsPrefs(), "last_ad_report_url")
    }

    /**
     * A null override shows "(No override)" rather than an empty summary.
     */
    private fun orderOverrideText() = FlintOverrides.getOrderOverride2() ?: "(No override)"

    private fun addGamSettings(context: Context, screen: PreferenceScreen) {
        val gamCategory = PreferenceCategory(context)
        gamCategory.N0("GAM")
        gamCategory.z0(false)
        screen.V0(gamCategory)

        // Every category passes the same "pref_key_enable_ads" key that the master switch uses in
        // onCreatePreferences, so renaming that key means changing all five places.
        gamCategory.t0("pref_key_enable_ads")

        val directRequestPreference = SwitchPreferenceCompat(context)
        directRequestPreference.B0("pref_key_enable_dfp_direct_request")
        directRequestPreference.N0("Enable GAM direct request")
        directRequestPreference.K0("(skips requesting ad from Flint)")
        directRequestPreference.s0(false)
        directRequestPreference.z0(false)
        gamCategory.V0(directRequestPreference)

        val gamDebugOption = SwitchPreferenceCompat(context)
        gamDebugOption.B0("pref_key_enable_dfp_debug_menu_in_toolbar")
        gamDebugOption.N0("Enable GAM debug menu in Toolbar overflow")
        gamDebugOption.I0(false)
        gamDebugOption.s0(false)
        gamDebugOption.E0 { pref, newValue -> onGamDebugMenuChanged(context, pref, newValue) }
        gamDebugOption.z0(false)
        gamCategory.V0(gamDebugOption)

        val gamUnitIdOverride = Preference(context)
        gamUnitIdOverride.B0("pref_key_ad_unit_id_override_picker")
        gamUnitIdOverride.H0(false)
        gamUnitIdOverride.N0("GAM Ad Unit ID Override")
        gamUnitIdOverride.K0(AdUnitOverrides.getOverrideSummary())
        gamUnitIdOverride.w0(AdOverridesFragment::class.java.name)
        gamUnitIdOverride.z0(false)
        gamCategory.V0(gamUnitIdOverride)

        val preRoll = Preference(context)
        preRoll.N0("Pre-roll Ad Unit ID Override")
        preRoll.K0(preRollOverrideText())
        preRoll.F0 { pref ->  onPreRollAdUnitClicked(context, preRoll, pref) }
        preRoll.z0(false)
        gamCategory.V0(preRoll)

        val flcpmPreference = Preference(context)
        flcpmPreference.N0("FLCPM Override")
        flcpmPreference.K0(flcpmOverrideText())
        flcpmPreference.F0 {pref ->  onFlcpmClicked(context, flcpmPreference, pref) }
        flcpmPreference.z0(false)
        gamCategory.V0(flcpmPreference)
    }

    private fun onGamDebugMenuChanged(context: Context, pref: Preference, newValue: Any?): Boolean {
        val reboot = AppRestarter
        // Any newValue other than Boolean true, including null, is reported as "disabled". A
        // restart prompt follows every change in either direction.
        reboot.showRestartDialog(context, "GAM debug menu ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    private fun onPreRollAdUnitClicked(context: Context, preference: Preference, pref: Preference): Boolean {
        // The summary is refreshed only from the dialog's callback, so it changes after the dialog
        // reports back, not on click. The row refreshed is the one captured at setup.
        AdUnitOverrides.showPrerollOverrideDialog(context) { refreshPreRollSummary(preference) }
        return true
    }

    private fun refreshPreRollSummary(preference: Preference) {
        preference.K0(preRollOverrideText())
    }

    private fun preRollOverrideText(): String = AdUnitOverrides.getPrerollOverride() ?: "(No override)"

    private fun onFlcpmClicked(context: Context, preference: Preference, pref: Preference): Boolean {
        AdUnitOverrides.showFlcpmOverrideDialog(context) { refreshFlcpmSummary(preference) }
        return true
    }

    private fun refreshFlcpmSummary(preference: Preference) {
        preference.K0(flcpmOverrideText())
    }

    private fun flcpmOverrideText(): String = AdUnitOverrides.getFlcpmOverride2() ?: "(No override)"

    private fun addGeneralSettings(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.N0("General")
        category.z0(false)
        screen.V0(category)

        category.t0("pref_key_enable_ads")

        val enableAdFetchToast = SwitchPreferenceCompat(context)
        enableAdFetchToast.B0("pref_key_enable_ad_fetch_toast")
        enableAdFetchToast.N0("Enable ad fetch toast")
        enableAdFetchToast.s0(false)
        enableAdFetchToast.z0(false)
        category.V0(enableAdFetchToast)

        val flippingAdPrepOverride = ListPreference(context)
        flippingAdPrepOverride.B0("pref_key_ad_prep_override_flipping")
        flippingAdPrepOverride.N0("Ad Prep Override (Flipping)")
        flippingAdPrepOverride.L0(ListPreference.SimpleSummaryProvider.getInstance())
        flippingAdPrepOverride.c1("Ad Prep Override (Flipping)")
        // Labels and values are parallel, with 11 items each. Position 0 pairs the no-override
        // label with "-1", which is also the default, and positions 1 to 10 pair "0" to "9" with
        // themselves. The config default in the label is read once, when the screen is built.
        flippingAdPrepOverride.j1(arrayOf("(No override, default: ${ConfigLoader.getConfig().adPrep})", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        flippingAdPrepOverride.k1(arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        flippingAdPrepOverride.s0("-1")
        flippingAdPrepOverride.z0(false)
        category.V0(flippingAdPrepOverride)

        val nglAdPrepOverride = ListPreference(context)
        nglAdPrepOverride.B0("pref_key_ad_prep_override_ngl")
        nglAdPrepOverride.N0("Ad Prep Override (NGL)")
        nglAdPrepOverride.L0(ListPreference.SimpleSummaryProvider.getInstance())
        nglAdPrepOverride.c1("Ad Prep Override (NGL)")
        nglAdPrepOverride.j1(arrayOf("(No override, default: ${ConfigLoader.getConfig().adPrepNGL})", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        nglAdPrepOverride.k1(arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        nglAdPrepOverride.s0("-1")
        nglAdPrepOverride.z0(false)
        category.V0(nglAdPrepOverride)

        val flippingAdRangeOverride = ListPreference(context)
        flippingAdRangeOverride.B0("pref_key_ad_insertion_range_override_flipping")
        flippingAdRangeOverride.N0("Ad Insertion Range Override (Flipping)")
        flippingAdRangeOverride.L0(ListPreference.SimpleSummaryProvider.getInstance())
        flippingAdRangeOverride.c1("Ad Insertion Range Override (Flipping)")
        // Unlike ad prep, the range choices start at 1 and have no "0". Six labels line up with
        // six values, and "-1" again means no override.
        flippingAdRangeOverride.j1(arrayOf("(No override, default: ${m_2.e(ConfigLoader.getConfig().adInsertionRange, 1)})", "1", "2", "3", "4", "5"))
        flippingAdRangeOverride.k1(arrayOf("-1", "1", "2", "3", "4", "5"))
        flippingAdRangeOverride.s0("-1")
        flippingAdRangeOverride.z0(false)
        category.V0(flippingAdRangeOverride)

        val nglAdRangeOverride = ListPreference(context)
        nglAdRangeOverride.B0("pref_key_ad_insertion_range_override_ngl")
        nglAdRangeOverride.N0("Ad Insertion Range Override (NGL)")
        nglAdRangeOverride.L0(ListPreference.SimpleSummaryProvider.getInstance())
        nglAdRangeOverride.c1("Ad Insertion Range Override (NGL)")
        nglAdRangeOverride.j1(arrayOf("(No override, default: ${m_2.e(ConfigLoader.getConfig().adInsertionRangeNGL, 1)})", "1", "2", "3", "4", "5"))
        nglAdRangeOverride.k1(arrayOf("-1", "1", "2", "3", "4", "5"))
        nglAdRangeOverride.s0("-1")
        nglAdRangeOverride.z0(false)
        category.V0(nglAdRangeOverride)

        val copyLastAdReportUrl  = Preference(context)
        copyLastAdReportUrl.N0("Copy the last ad report's S3 url")
        // Read once here, so a report URL saved while this screen is open does not appear until
        // the screen is rebuilt.
        copyLastAdReportUrl.K0(lastAdReportUrl)
        copyLastAdReportUrl.z0(false)
        copyLastAdReportUrl.F0 {pref ->  onCopyAdReportUrlClicked(context, pref) }
        category.V0(copyLastAdReportUrl)
    }

    private fun onCopyAdReportUrlClicked(context: Context, preference: Preference): Boolean {
        // Nothing is copied when the URL is null or when StringUtils.normalize returns null, and
        // the method returns true either way.
        lastAdReportUrl ?.let{
            val fileKey = StringUtils.normalize(it)
            if (fileKey != null) {
                ViewUtils.copyToClipboard(context, fileKey)
            }
        }
        return true
    }

    /**
     * Reacts only to "pref_key_gam_unit_id_override", a key that no row here writes.
     * findPreference gives null before the screen exists or when the picker row is absent, and the
     * ?. then skips the refresh.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPref, key ->
        when (key) {
            "pref_key_gam_unit_id_override" -> {
                findPreference<Preference>("pref_key_ad_unit_id_override_picker")?.K0(AdUnitOverrides.getOverrideSummary())
            }
        }
    }

    private fun addAmazonSettings(context: Context, screen: PreferenceScreen) {
        val amazonCategory = PreferenceCategory(context)
        amazonCategory.N0("Amazon")
        amazonCategory.z0(false)
        screen.V0(amazonCategory)

        amazonCategory.t0("pref_key_enable_ads")

        val amazonTestMode = SwitchPreferenceCompat(context)
        amazonTestMode.B0("pref_key_enable_amazon_aps_test_mode")
        amazonTestMode.N0("Enable Amazon ads test mode")
        amazonTestMode.s0(false)
        amazonTestMode.E0 { pref, newValue -> onAmazonTestModeChanged(context, pref, newValue) }
        amazonTestMode.z0(false)
        amazonCategory.V0(amazonTestMode)
    }

    private fun onAmazonTestModeChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        val reboot = AppRestarter
        reboot.showRestartDialog(context, "Test mode ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    private fun addFlintSettings(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.N0("Flint")
        category.z0(false)
        screen.V0(category)

        category.t0("pref_key_enable_ads")

        val flintBaseUrl = Preference(context)
        flintBaseUrl.N0("Flint base URL")
        flintBaseUrl.K0(FlintOverrides.getBaseUrl())
        flintBaseUrl.F0 { pref -> onFlintBaseUrlClicked(context, flintBaseUrl, pref) }
        flintBaseUrl.z0(false)
        category.V0(flintBaseUrl)

        val adOverride = Preference(context)
        adOverride.N0("Ad override")
        adOverride.K0(adOverrideText())
        adOverride.F0 {pref ->  onAdOverrideClicked(context, adOverride, pref) }
        adOverride.z0(false)
        category.V0(adOverride)

        val orderOverride = Preference(context)
        orderOverride.N0("Order override")
        orderOverride.K0(orderOverrideText())
        orderOverride.F0 {pref ->  onOrderOverrideClicked(context, orderOverride, pref) }
        orderOverride.z0(false)
        category.V0(orderOverride)

        val persistentVideoAdFrequencyCapOverride = ListPreference(context)
        persistentVideoAdFrequencyCapOverride.B0("pref_key_persistent_video_ad_frequency_cap_override")
        persistentVideoAdFrequencyCapOverride.N0("Persistent Video Ad Frequency Cap Override")
        persistentVideoAdFrequencyCapOverride.L0(ListPreference.SimpleSummaryProvider.getInstance())
        persistentVideoAdFrequencyCapOverride.c1("Persistent Video Ad Frequency Cap Override")
        persistentVideoAdFrequencyCapOverride.j1(arrayOf(
            "(No override, default: ${ConfigLoader.getConfig().showPersistentVideoTimeoutSeconds}s)",
            "Disable frequency cap",
            "30 seconds",
            "1 minute (60s)",
            "5 minutes (300s)",
            "1 hour (3600s)"
        ))
        // Values are seconds kept as strings. "-1" means no override, and its label shows the
        // config default. "0" pairs with "Disable frequency cap", and the rest match their labels,
        // e.g. "300" for 5 minutes. Both arrays hold 6 items and must stay aligned.
        persistentVideoAdFrequencyCapOverride.k1(arrayOf("-1", "0", "30", "60", "300", "3600"))
        persistentVideoAdFrequencyCapOverride.s0("-1")
        persistentVideoAdFrequencyCapOverride.z0(false)
        category.V0(persistentVideoAdFrequencyCapOverride)
    }

    private fun onFlintBaseUrlClicked(context: Context, preference: Preference, pref: Preference): Boolean {
        FlintOverrides.showBaseUrlDialog(context) { refreshFlintBaseUrl(preference, context) }
        return true
    }

    private fun refreshFlintBaseUrl(preference: Preference, context: Context) {
        preference.K0(FlintOverrides.getBaseUrl())
        // Only a base URL change prompts a restart; the ad and order overrides just refresh their
        // summaries.
        AppRestarter.showRestartDialog(context, "Flint base URL changed")
    }

    private fun onAdOverrideClicked(context: Context, preference: Preference, pref: Preference): Boolean {
        FlintOverrides.showAdOverrideDialog(context) { refreshAdOverride(preference) }
        return true
    }

    private fun refreshAdOverride(preference: Preference) {
        preference.K0(adOverrideText())
    }

    private fun adOverrideText(): String = FlintOverrides.getAdOverride2() ?: "(No override)"

    private fun onOrderOverrideClicked(context: Context, preference: Preference, pref: Preference): Boolean {
        FlintOverrides.showOrderOverrideDialog(context) { refreshOrderOverride(preference) }
        return true
    }

    private fun refreshOrderOverride(preference: Preference) {
        preference.K0(orderOverrideText())
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val manager = preferenceManager
        // Set before any row is created, so the keyed rows here persist to "flipboard_settings"
        // rather than to the default preferences file.
        manager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = manager.createPreferenceScreen(context)

        val enableAds = SwitchPreferenceCompat(context)
        enableAds.B0("pref_key_enable_ads")
        enableAds.N0("Enable ads")
        enableAds.K0("(currently only applies to Flipping UI)")
        enableAds.s0(true)
        enableAds.z0(false)
        screen.V0(enableAds)

        // Assigned before the categories are built. They are added to this same screen object
        // afterwards, and enableAds is already on it when they pass its key.
        preferenceScreen = screen

        addGeneralSettings(context, screen)
        addFlintSettings(context, screen)
        addGamSettings(context, screen)
        addAmazonSettings(context, screen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the whole fragment lifetime, not only while the fragment is visible.
        // Android holds these listeners weakly, so keeping the listener in a field is what keeps
        // it alive.
        SettingsPreferences.getSettingsPrefs().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        // Mirrors the registration in onCreate, so summary updates stop once the fragment is
        // destroyed.
        SettingsPreferences.getSettingsPrefs().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }
}
