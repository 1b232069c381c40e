/*
 * Builds the content cache settings screen in code. It has a location list and a size list, saved
 * under cache_location and cache_size in flipboard_settings, and a row that clears the cache after
 * confirmation. The two enums supply both the list labels and the stored values. The companion
 * reads those stored strings back into enum values for other code, falling back to external
 * storage and 128MB when a value is missing or unknown.
 */
package app.settings

import flipboard.util.ResponseCache
import ads2.DialogBuilders
import android.content.Context
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import app.prefs.ViewUtils

class CacheSettingsFragment : PreferenceFragmentCompat() {

    /**
     * location is the string saved in preferences; displayNameResId is the label shown in the
     * list.
     */
    enum class CacheLocation(val location: String, val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", R.string.settings_content_cache_external),
        INTERNAL_STORAGE("internal", R.string.settings_content_cache_internal);
    }

    /**
     * displayName is both the label and the stored value, so renaming a label changes what is
     * saved, and strings saved under the old name would stop matching.
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB");
    }

    /**
     * The cache is cleared only after OK, followed by the restart message. Cancel closes the
     * dialog with no action, and returning true marks the click as handled.
     */
    private fun onClearCacheClicked(context: Context, preference: Preference): Boolean {
        DialogBuilders.withTitle(AlertDialogBuilder(context), R.string.settings_content_cache_clear_action)
            .setMessage(R.string.settings_content_cache_confirm)
            .setPositiveButton(R.string.ok_button) { _, _ ->
                ResponseCache.clear()
                ViewUtils.showMessage(context, R.string.restart_dialog_text)
            }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val manager = preferenceManager
        manager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = manager.createPreferenceScreen(context)

        val cacheLocation = ListPreference(context)
        cacheLocation.setKey("cache_location")
        cacheLocation.setTitle(R.string.settings_content_cache_location)
        cacheLocation.setDialogTitle(R.string.settings_content_cache_location)
        // Labels and values come from the same entries list in the same order, so index i pairs
        // each label with its location.
        cacheLocation.setEntries(CacheLocation.entries.map { getString(it.displayNameResId) }.toTypedArray())
        cacheLocation.setEntryValues(CacheLocation.entries.map { it.location }.toTypedArray())
        cacheLocation.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        cacheLocation.setDefaultValue(CacheLocation.EXTERNAL_STORAGE.location)
        cacheLocation.setIconSpaceReserved(false)
        screen.addPreference(cacheLocation)

        val cacheSize = ListPreference(context)
        cacheSize.setKey("cache_size")
        cacheSize.setTitle(R.string.settings_content_cache_maxsize)
        cacheSize.setDialogTitle(R.string.settings_content_cache_maxsize)
        val displayNames = CacheSize.entries.map { it.displayName }.toTypedArray()
        cacheSize.setEntries(displayNames)
        // The size label doubles as the stored value; choosing 64MB stores the string "64MB", not
        // the number 64.
        cacheSize.setEntryValues(displayNames)
        cacheSize.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        cacheSize.setDefaultValue(CacheSize.MB_128.displayName)
        cacheSize.setIconSpaceReserved(false)
        screen.addPreference(cacheSize)

        val clearCache = Preference(context)
        clearCache.setTitle(R.string.settings_content_cache_clear_action)
        clearCache.setOnPreferenceClickListener {pref ->  onClearCacheClicked(context, pref) }
        clearCache.setIconSpaceReserved(false)
        screen.addPreference(clearCache)

        preferenceScreen = screen
    }

    companion object CacheSettingsHelper {

        /**
         * A missing or unrecognized value falls back to EXTERNAL_STORAGE, which matches the list's
         * default.
         */
        fun getCacheLocation(): CacheSettingsFragment.CacheLocation {
            val location = SettingsPreferences.getSettingsPrefs().getString("cache_location",
                CacheSettingsFragment.CacheLocation.EXTERNAL_STORAGE.location)
            return CacheSettingsFragment.CacheLocation.entries
                .find { it.location == location } ?: CacheSettingsFragment.CacheLocation.EXTERNAL_STORAGE
        }

        /**
         * Matches by display name: a stored "256MB" yields MB_256, and any other unknown string
         * yields MB_128.
         */
        fun getCacheSize(): CacheSettingsFragment.CacheSize {
            val sizeString = SettingsPreferences.getSettingsPrefs().getString("cache_size",
                CacheSettingsFragment.CacheSize.MB_128.displayName)
            return CacheSettingsFragment.CacheSize.entries
                .find { it.displayName == sizeString } ?: CacheSettingsFragment.CacheSize.MB_128
        }

        /**
         * Resolves the location label through the app context, so it works without this fragment.
         * For example, internal storage with 64MB gives the internal label followed by ", 64MB".
         */
        fun getSummary(): String {
            val default = FlipboardManager.instance.getContext()
            val location = default.getString(getCacheLocation().displayNameResId)
            return "$location, ${getCacheSize().displayName}"
        }
    }
}
