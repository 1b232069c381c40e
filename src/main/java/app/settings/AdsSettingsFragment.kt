/*
 * Builds a debug screen for ad behavior in code, with keyed rows saved in the preferences file
 * named flipboard_settings. onCreatePreferences adds a master Enable ads switch first, then the
 * General, Flint, GAM and Amazon categories, and makes each category depend on that switch. Keyed
 * switches and lists save their own values through the preference framework. Unkeyed rows instead
 * open dialogs from AdUnitOverrides or FlintOverrides and rewrite their own summary in the
 * dialog's callback. A listener registered in onCreate and removed in onDestroy refreshes the GAM
 * unit picker's summary, and the companion keeps the last ad report URL that the copy row shows
 * and copies.
 */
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
import app.prefs.PrefsDelegates.stringPref
import app.prefs.ViewUtils
import kotlin.ranges.coerceAtLeast
import text.StringUtils
import text.lazyDelegate

class AdsSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Holds the last ad report URL at class level, so it can be set while no fragment is on screen
     * and read when the screen builds its copy row.
     */
    companion object LastAdReportStore {
        /**
         * All reads and writes of lastAdReportUrl go through this delegate, which gets its
         * property from createLastAdReportUrlProperty.
         */
        private val lastAdReportUrlStore = lazyDelegate(::createLastAdReportUrlProperty)

        /**
         * The copy handler treats this as possibly null. The copy row reads it only once, when the
         * screen is built, so a later showDebugMessage does not change the summary of a screen
         * that is already open.
         */
        var lastAdReportUrl by lastAdReportUrlStore

        /** Keeps the message as the last ad report URL, which this screen shows and copies. */
        fun showDebugMessage(message: String) { lastAdReportUrl = message }

        /**
         * Binds the URL to the settings prefs under the key last_ad_report_url.
         */
        private fun createLastAdReportUrlProperty() =
            SettingsPreferences.getSettingsPrefs().stringPref("last_ad_report_url")
    }

    /**
     * Falls back to the placeholder when FlintOverrides reports no order override.
     */
    private fun orderOverrideText() = FlintOverrides.getOrderOverride2() ?: "(No override)"

    /**
     * Adds the GAM category. Two keyed switches save their own values, and three further rows show
     * the current ad unit, pre-roll and FLCPM overrides as their summaries.
     */
    private fun addGamSettings(context: Context, screen: PreferenceScreen) {
        val gamCategory = PreferenceCategory(context)
        gamCategory.setTitle("GAM")
        gamCategory.setIconSpaceReserved(false)
        screen.addPreference(gamCategory)

        // A disabled category disables its children, so every row here is disabled while the
        // Enable ads switch is off.
        gamCategory.setDependency("pref_key_enable_ads")

        val directRequestPreference = SwitchPreferenceCompat(context)
        directRequestPreference.setKey("pref_key_enable_dfp_direct_request")
        directRequestPreference.setTitle("Enable GAM direct request")
        directRequestPreference.setSummary("(skips requesting ad from Flint)")
        // An unset key counts as off; the switch saves its value under its key when toggled.
        directRequestPreference.setDefaultValue(false)
        directRequestPreference.setIconSpaceReserved(false)
        gamCategory.addPreference(directRequestPreference)

        val gamDebugOption = SwitchPreferenceCompat(context)
        gamDebugOption.setKey("pref_key_enable_dfp_debug_menu_in_toolbar")
        gamDebugOption.setTitle("Enable GAM debug menu in Toolbar overflow")
        gamDebugOption.setSingleLineTitle(false)
        gamDebugOption.setDefaultValue(false)
        // The listener returns true, so the new value is always stored; the restart dialog only
        // reports the change.
        gamDebugOption.setOnPreferenceChangeListener { pref, newValue -> onGamDebugMenuChanged(context, pref, newValue) }
        gamDebugOption.setIconSpaceReserved(false)
        gamCategory.addPreference(gamDebugOption)

        // This row is not persistent and opens AdOverridesFragment. Its key lets
        // preferenceListener find it and refresh the summary when pref_key_gam_unit_id_override
        // changes.
        val gamUnitIdOverride = Preference(context)
        gamUnitIdOverride.setKey("pref_key_ad_unit_id_override_picker")
        gamUnitIdOverride.setPersistent(false)
        gamUnitIdOverride.setTitle("GAM Ad Unit ID Override")
        gamUnitIdOverride.setSummary(AdUnitOverrides.getOverrideSummary())
        gamUnitIdOverride.setFragment(AdOverridesFragment::class.java.name)
        gamUnitIdOverride.setIconSpaceReserved(false)
        gamCategory.addPreference(gamUnitIdOverride)

        // This row has no key and saves nothing itself; its summary changes only through the
        // dialog callback.
        val preRoll = Preference(context)
        preRoll.setTitle("Pre-roll Ad Unit ID Override")
        preRoll.setSummary(preRollOverrideText())
        // preRoll is passed as the row to refresh; the framework also passes the clicked
        // preference, which is this same row.
        preRoll.setOnPreferenceClickListener { pref ->  onPreRollAdUnitClicked(context, preRoll, pref) }
        preRoll.setIconSpaceReserved(false)
        gamCategory.addPreference(preRoll)

        // Follows the same dialog-and-callback pattern as the pre-roll row, for the FLCPM
        // override.
        val flcpmPreference = Preference(context)
        flcpmPreference.setTitle("FLCPM Override")
        flcpmPreference.setSummary(flcpmOverrideText())
        flcpmPreference.setOnPreferenceClickListener {pref ->  onFlcpmClicked(context, flcpmPreference, pref) }
        flcpmPreference.setIconSpaceReserved(false)
        gamCategory.addPreference(flcpmPreference)
    }

    /**
     * pref is ignored. The message is built from newValue == true, so true gives "GAM debug menu
     * enabled" and any other value gives "disabled". Returning true lets the framework store the
     * new value.
     */
    private fun onGamDebugMenuChanged(context: Context, pref: Preference, newValue: Any?): Boolean {
        val reboot = AppRestarter
        reboot.showRestartDialog(context, "GAM debug menu ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    /**
     * Only preference is used. The dialog's callback rewrites its summary, and returning true
     * marks the click as handled.
     */
    private fun onPreRollAdUnitClicked(context: Context, preference: Preference, pref: Preference): Boolean {
        AdUnitOverrides.showPrerollOverrideDialog(context) { refreshPreRollSummary(preference) }
        return true
    }

    private fun refreshPreRollSummary(preference: Preference) {
        preference.setSummary(preRollOverrideText())
    }

    /**
     * Reads the override fresh on each call and shows (No override) when it is null.
     */
    private fun preRollOverrideText(): String = AdUnitOverrides.getPrerollOverride() ?: "(No override)"

    /**
     * Works like onPreRollAdUnitClicked, but for the FLCPM override.
     */
    private fun onFlcpmClicked(context: Context, preference: Preference, pref: Preference): Boolean {
        AdUnitOverrides.showFlcpmOverrideDialog(context) { refreshFlcpmSummary(preference) }
        return true
    }

    private fun refreshFlcpmSummary(preference: Preference) {
        preference.setSummary(flcpmOverrideText())
    }

    /**
     * Falls back to the placeholder when no FLCPM override is set.
     */
    private fun flcpmOverrideText(): String = AdUnitOverrides.getFlcpmOverride2() ?: "(No override)"

    /**
     * Adds the General category: a toast switch, four override lists, and the row that copies the
     * report URL.
     */
    private fun addGeneralSettings(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("General")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        category.setDependency("pref_key_enable_ads")

        val enableAdFetchToast = SwitchPreferenceCompat(context)
        enableAdFetchToast.setKey("pref_key_enable_ad_fetch_toast")
        enableAdFetchToast.setTitle("Enable ad fetch toast")
        enableAdFetchToast.setDefaultValue(false)
        enableAdFetchToast.setIconSpaceReserved(false)
        category.addPreference(enableAdFetchToast)

        val flippingAdPrepOverride = ListPreference(context)
        flippingAdPrepOverride.setKey("pref_key_ad_prep_override_flipping")
        flippingAdPrepOverride.setTitle("Ad Prep Override (Flipping)")
        flippingAdPrepOverride.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        flippingAdPrepOverride.setDialogTitle("Ad Prep Override (Flipping)")
        // The first label embeds the config default, computed once when the screen is built.
        // ListPreference pairs labels with values by index, so label 0 stores "-1" (no override)
        // and picking "3" stores the string "3". Both arrays must keep the same length and order.
        flippingAdPrepOverride.setEntries(arrayOf("(No override, default: ${ConfigLoader.getConfig().adPrep})", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        flippingAdPrepOverride.setEntryValues(arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        // The value is stored as a string, so "-1" stays selected until the user picks another
        // entry.
        flippingAdPrepOverride.setDefaultValue("-1")
        flippingAdPrepOverride.setIconSpaceReserved(false)
        category.addPreference(flippingAdPrepOverride)

        val nglAdPrepOverride = ListPreference(context)
        nglAdPrepOverride.setKey("pref_key_ad_prep_override_ngl")
        nglAdPrepOverride.setTitle("Ad Prep Override (NGL)")
        nglAdPrepOverride.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        nglAdPrepOverride.setDialogTitle("Ad Prep Override (NGL)")
        // Uses the same scheme as the flipping list, but its default label comes from adPrepNGL.
        nglAdPrepOverride.setEntries(arrayOf("(No override, default: ${ConfigLoader.getConfig().adPrepNGL})", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        nglAdPrepOverride.setEntryValues(arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))
        nglAdPrepOverride.setDefaultValue("-1")
        nglAdPrepOverride.setIconSpaceReserved(false)
        category.addPreference(nglAdPrepOverride)

        val flippingAdRangeOverride = ListPreference(context)
        flippingAdRangeOverride.setKey("pref_key_ad_insertion_range_override_flipping")
        flippingAdRangeOverride.setTitle("Ad Insertion Range Override (Flipping)")
        flippingAdRangeOverride.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        flippingAdRangeOverride.setDialogTitle("Ad Insertion Range Override (Flipping)")
        // coerceAtLeast(1) raises a config range of 0 or less to 1, but only in this label. For
        // example, a config value of 0 shows "default: 1", while the stored value stays "-1".
        flippingAdRangeOverride.setEntries(arrayOf("(No override, default: ${ConfigLoader.getConfig().adInsertionRange.coerceAtLeast(1)})", "1", "2", "3", "4", "5"))
        // Unlike the prep lists, the values here start at 1, so a range of 0 cannot be chosen.
        flippingAdRangeOverride.setEntryValues(arrayOf("-1", "1", "2", "3", "4", "5"))
        flippingAdRangeOverride.setDefaultValue("-1")
        flippingAdRangeOverride.setIconSpaceReserved(false)
        category.addPreference(flippingAdRangeOverride)

        val nglAdRangeOverride = ListPreference(context)
        nglAdRangeOverride.setKey("pref_key_ad_insertion_range_override_ngl")
        nglAdRangeOverride.setTitle("Ad Insertion Range Override (NGL)")
        nglAdRangeOverride.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        nglAdRangeOverride.setDialogTitle("Ad Insertion Range Override (NGL)")
        nglAdRangeOverride.setEntries(arrayOf("(No override, default: ${ConfigLoader.getConfig().adInsertionRangeNGL.coerceAtLeast(1)})", "1", "2", "3", "4", "5"))
        nglAdRangeOverride.setEntryValues(arrayOf("-1", "1", "2", "3", "4", "5"))
        nglAdRangeOverride.setDefaultValue("-1")
        nglAdRangeOverride.setIconSpaceReserved(false)
        category.addPreference(nglAdRangeOverride)

        val copyLastAdReportUrl  = Preference(context)
        copyLastAdReportUrl.setTitle("Copy the last ad report's S3 url")
        // The URL is read when the screen is built; if it is null, the row shows no summary.
        copyLastAdReportUrl.setSummary(lastAdReportUrl)
        copyLastAdReportUrl.setIconSpaceReserved(false)
        copyLastAdReportUrl.setOnPreferenceClickListener {pref ->  onCopyAdReportUrlClicked(context, pref) }
        category.addPreference(copyLastAdReportUrl)
    }

    /**
     * Copies the URL after StringUtils.normalize. Nothing is copied when the URL or the normalized
     * value is null, and the click is reported as handled either way.
     */
    private fun onCopyAdReportUrlClicked(context: Context, preference: Preference): Boolean {
        lastAdReportUrl ?.let{
            val fileKey = StringUtils.normalize(it)
            if (fileKey != null) {
                ViewUtils.copyToClipboard(context, fileKey)
            }
        }
        return true
    }

    /**
     * Kept in a field so the same instance can be unregistered in onDestroy and stays reachable
     * while registered. Only the GAM unit override key is handled; if the picker row is not found,
     * ?. skips the update.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPref, key ->
        when (key) {
            "pref_key_gam_unit_id_override" -> {
                findPreference<Preference>("pref_key_ad_unit_id_override_picker")?.setSummary(AdUnitOverrides.getOverrideSummary())
            }
        }
    }

    /**
     * Adds the Amazon category with one test-mode switch, which saves its value and prompts for a
     * restart.
     */
    private fun addAmazonSettings(context: Context, screen: PreferenceScreen) {
        val amazonCategory = PreferenceCategory(context)
        amazonCategory.setTitle("Amazon")
        amazonCategory.setIconSpaceReserved(false)
        screen.addPreference(amazonCategory)

        amazonCategory.setDependency("pref_key_enable_ads")

        val amazonTestMode = SwitchPreferenceCompat(context)
        amazonTestMode.setKey("pref_key_enable_amazon_aps_test_mode")
        amazonTestMode.setTitle("Enable Amazon ads test mode")
        amazonTestMode.setDefaultValue(false)
        amazonTestMode.setOnPreferenceChangeListener { pref, newValue -> onAmazonTestModeChanged(context, pref, newValue) }
        amazonTestMode.setIconSpaceReserved(false)
        amazonCategory.addPreference(amazonTestMode)
    }

    /**
     * Always accepts the change and shows a restart prompt; newValue == true gives "Test mode
     * enabled", and anything else gives "disabled".
     */
    private fun onAmazonTestModeChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        val reboot = AppRestarter
        reboot.showRestartDialog(context, "Test mode ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    /**
     * Adds the Flint category: base URL, ad override and order override rows backed by
     * FlintOverrides dialogs, plus a saved frequency cap list.
     */
    private fun addFlintSettings(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("Flint")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        category.setDependency("pref_key_enable_ads")

        val flintBaseUrl = Preference(context)
        flintBaseUrl.setTitle("Flint base URL")
        // Shows the base URL as returned, with no placeholder fallback, unlike the override rows.
        flintBaseUrl.setSummary(FlintOverrides.getBaseUrl())
        flintBaseUrl.setOnPreferenceClickListener { pref -> onFlintBaseUrlClicked(context, flintBaseUrl, pref) }
        flintBaseUrl.setIconSpaceReserved(false)
        category.addPreference(flintBaseUrl)

        val adOverride = Preference(context)
        adOverride.setTitle("Ad override")
        adOverride.setSummary(adOverrideText())
        adOverride.setOnPreferenceClickListener {pref ->  onAdOverrideClicked(context, adOverride, pref) }
        adOverride.setIconSpaceReserved(false)
        category.addPreference(adOverride)

        val orderOverride = Preference(context)
        orderOverride.setTitle("Order override")
        orderOverride.setSummary(orderOverrideText())
        orderOverride.setOnPreferenceClickListener {pref ->  onOrderOverrideClicked(context, orderOverride, pref) }
        orderOverride.setIconSpaceReserved(false)
        category.addPreference(orderOverride)

        val persistentVideoAdFrequencyCapOverride = ListPreference(context)
        persistentVideoAdFrequencyCapOverride.setKey("pref_key_persistent_video_ad_frequency_cap_override")
        persistentVideoAdFrequencyCapOverride.setTitle("Persistent Video Ad Frequency Cap Override")
        persistentVideoAdFrequencyCapOverride.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        persistentVideoAdFrequencyCapOverride.setDialogTitle("Persistent Video Ad Frequency Cap Override")
        persistentVideoAdFrequencyCapOverride.setEntries(arrayOf(
            "(No override, default: ${ConfigLoader.getConfig().showPersistentVideoTimeoutSeconds}s)",
            "Disable frequency cap",
            "30 seconds",
            "1 minute (60s)",
            "5 minutes (300s)",
            "1 hour (3600s)"
        ))
        // Values are seconds, paired by index with the labels: "-1" means no override and "0"
        // disables the cap. For example, choosing "5 minutes (300s)" stores "300".
        persistentVideoAdFrequencyCapOverride.setEntryValues(arrayOf("-1", "0", "30", "60", "300", "3600"))
        persistentVideoAdFrequencyCapOverride.setDefaultValue("-1")
        persistentVideoAdFrequencyCapOverride.setIconSpaceReserved(false)
        category.addPreference(persistentVideoAdFrequencyCapOverride)
    }

    private fun onFlintBaseUrlClicked(context: Context, preference: Preference, pref: Preference): Boolean {
        // The callback refreshes the summary first and then prompts for a restart.
        FlintOverrides.showBaseUrlDialog(context) { refreshFlintBaseUrl(preference, context) }
        return true
    }

    /**
     * Shows the restart prompt every time the dialog calls back.
     */
    private fun refreshFlintBaseUrl(preference: Preference, context: Context) {
        preference.setSummary(FlintOverrides.getBaseUrl())
        AppRestarter.showRestartDialog(context, "Flint base URL changed")
    }

    private fun onAdOverrideClicked(context: Context, preference: Preference, pref: Preference): Boolean {
        // Uses the same dialog pattern as the other override rows; the callback refreshes this
        // row's summary.
        FlintOverrides.showAdOverrideDialog(context) { refreshAdOverride(preference) }
        return true
    }

    private fun refreshAdOverride(preference: Preference) {
        preference.setSummary(adOverrideText())
    }

    /**
     * Falls back to the placeholder when no ad override is set.
     */
    private fun adOverrideText(): String = FlintOverrides.getAdOverride2() ?: "(No override)"

    private fun onOrderOverrideClicked(context: Context, preference: Preference, pref: Preference): Boolean {
        // The callback rewrites the order override summary from orderOverrideText.
        FlintOverrides.showOrderOverrideDialog(context) { refreshOrderOverride(preference) }
        return true
    }

    private fun refreshOrderOverride(preference: Preference) {
        preference.setSummary(orderOverrideText())
    }

    /**
     * The master switch is added before any category, so each category's setDependency on
     * pref_key_enable_ads can find it in the hierarchy. Adding a category first would leave its
     * dependency key unresolved.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val manager = preferenceManager
        // Set before the screen and its rows are created, so keyed rows read and write
        // flipboard_settings rather than the default preferences file.
        manager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = manager.createPreferenceScreen(context)

        val enableAds = SwitchPreferenceCompat(context)
        enableAds.setKey("pref_key_enable_ads")
        enableAds.setTitle("Enable ads")
        enableAds.setSummary("(currently only applies to Flipping UI)")
        // Ads count as enabled when the key is unset, so the dependent categories start enabled.
        enableAds.setDefaultValue(true)
        enableAds.setIconSpaceReserved(false)
        screen.addPreference(enableAds)

        preferenceScreen = screen

        addGeneralSettings(context, screen)
        addFlintSettings(context, screen)
        addGamSettings(context, screen)
        addAmazonSettings(context, screen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered from onCreate to onDestroy, so the listener is active for the whole fragment
        // lifetime, not only while its view is shown.
        SettingsPreferences.getSettingsPrefs().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy, so no change callback reaches the destroyed
        // fragment.
        SettingsPreferences.getSettingsPrefs().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }
}
