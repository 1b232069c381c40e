/*
 * Defines a developer screen of checkbox and switch rows that store boolean feature flags, plus a
 * companion object whose functions read those same keys back for the rest of the app. Each reader
 * fetches the settings preferences on every call and returns the stored value, or its default when
 * the key was never written. Those defaults match the rows' setDefaultValue calls, key by key. The
 * custom-feeds and snap-scrolling rows also pass a restart message to AppRestarter when changed,
 * and the TOC row depends on the custom-feeds switch.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.SettingsPreferences

class FeatureSettingsFragment : PreferenceFragmentCompat() {

    /**
     * The readers keep no cached state, so a change made on this screen shows up on the next call.
     */
    companion object FeatureFlags {

        /**
         * Returns whether the feature flag to pref_key_enable_ngl_snap_scrolling is enabled.
         *
         * @return true if the feature flag to pref_key_enable_ngl_snap_scrolling is enabled, false otherwise.
         */
        fun isNglSnapScrolling(): Boolean {
            val prefs = SettingsPreferences.getSettingsPrefs()
            return prefs.getBoolean("pref_key_enable_ngl_snap_scrolling", false)
        }

        /**
         * Returns whether enable-detail-view-hide-on-scroll is enabled.
         *
         * @return true if the feature flag to pref_key_enable_detail_view_hide_on_scroll is enabled, false otherwise.
         */
        fun isDetailViewHideOnScroll(): Boolean {
            val prefs = SettingsPreferences.getSettingsPrefs()
            return prefs.getBoolean("pref_key_enable_detail_view_hide_on_scroll", false)
        }

        /**
         * Returns whether the feature flag to pref_key_enable_venetia_magazine_subscriptions is enabled.
         *
         * @return true if the feature flag to pref_key_enable_venetia_magazine_subscriptions is enabled, false otherwise.
         */
        fun isVenetiaSubscriptionsEnabled(): Boolean {
            val prefs = SettingsPreferences.getSettingsPrefs()
            return prefs.getBoolean("pref_key_enable_venetia_magazine_subscriptions", false)
        }

        /** Magazine notifications come with the magazine subscriptions feature. */
        fun isMagazineNotificationsEnabled(): Boolean = isVenetiaSubscriptionsEnabled()

        /**
         * Returns whether the feature flag to pref_key_enable_venetia_magazine_info_sheet is enabled.
         *
         * @return true if the feature flag to pref_key_enable_venetia_magazine_info_sheet is enabled, false otherwise.
         */
        fun isVenetiaInfoSheetEnabled(): Boolean {
            val prefs = SettingsPreferences.getSettingsPrefs()
            return prefs.getBoolean("pref_key_enable_venetia_magazine_info_sheet", false)
        }

        /** Whether tapping a group magazine's title opens no section switcher. */
        fun hideSwitcherForGroupMagazines(): Boolean {
            val prefs = SettingsPreferences.getSettingsPrefs()
            return prefs.getBoolean("pref_key_hide_switcher_for_group_magazines", false)
        }

        /**
         * Reads the flag stored by the first checkbox on this screen, which is false until that
         * box is checked.
         */
        fun isAlwaysAllowRotation(): Boolean {
            val prefs = SettingsPreferences.getSettingsPrefs()
            return prefs.getBoolean("pref_key_always_allow_rotation", false)
        }



        fun isCustomFeedsEnabled(): Boolean {
            val prefs = SettingsPreferences.getSettingsPrefs()
            return prefs.getBoolean("pref_key_enable_custom_feeds_features", false)
        }

        /**
         * Returns true only when both keys are on. The TOC key defaults to true, so once Custom
         * Feeds is enabled the tab shows unless the TOC key was turned off. With Custom Feeds off,
         * the result is false whatever the TOC key holds.
         */
        fun isCustomFeedsTocEnabled(): Boolean {
            return isCustomFeedsEnabled() && SettingsPreferences.getSettingsPrefs().getBoolean("pref_key_show_custom_feeds_in_toc", true)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Checked rows are stored under this file name. The readers above read the same key names
        // through SettingsPreferences.
        preferenceManager.setSharedPreferencesName("flipboard_settings")

        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        val rotationPreference = CheckBoxPreference(context)
        rotationPreference.setKey("pref_key_always_allow_rotation")
        rotationPreference.setTitle("Always allow rotation")
        // The false default matches the reader's default, so the checkbox and the flag agree
        // before the first tap.
        rotationPreference.setDefaultValue(false)
        rotationPreference.setIconSpaceReserved(false)
        preferenceScreen.addPreference(rotationPreference)

        val nglSnapScrollingPreference = CheckBoxPreference(context)
        nglSnapScrollingPreference.setKey("pref_key_enable_ngl_snap_scrolling")
        nglSnapScrollingPreference.setTitle("Enable NGL snap-scrolling")
        nglSnapScrollingPreference.setDefaultValue(false)
        // The handler returns true, which lets the new value be stored.
        nglSnapScrollingPreference.setOnPreferenceChangeListener { preference, newValue ->
            onSnapScrollingChanged(context, preference, newValue)
        }

        nglSnapScrollingPreference.setIconSpaceReserved(false)
        preferenceScreen.addPreference(nglSnapScrollingPreference)

        // This row has no change listener. The new value is simply stored and seen by the next
        // isDetailViewHideOnScroll call, with no restart message.
        val detailViewHideOnScrollPreference = CheckBoxPreference(context)
        detailViewHideOnScrollPreference.setKey("pref_key_enable_detail_view_hide_on_scroll")
        detailViewHideOnScrollPreference.setTitle("Enable Detail View's hide bars on scroll")
        detailViewHideOnScrollPreference.setDefaultValue(false)
        detailViewHideOnScrollPreference.setIconSpaceReserved(false)
        preferenceScreen.addPreference(detailViewHideOnScrollPreference)

        val venetiaInfoSheetPreference = CheckBoxPreference(context)
        venetiaInfoSheetPreference.setKey("pref_key_enable_venetia_magazine_info_sheet")
        venetiaInfoSheetPreference.setTitle("Enable Venetia Magazine Info Sheet")
        venetiaInfoSheetPreference.setDefaultValue(false)
        venetiaInfoSheetPreference.setIconSpaceReserved(false)
        preferenceScreen.addPreference(venetiaInfoSheetPreference)

        val venetiaSubscriptionsPreference = CheckBoxPreference(context)
        venetiaSubscriptionsPreference.setKey("pref_key_enable_venetia_magazine_subscriptions")
        venetiaSubscriptionsPreference.setTitle("Enable Venetia Magazine Subscriptions")
        venetiaSubscriptionsPreference.setDefaultValue(false)
        venetiaSubscriptionsPreference.setIconSpaceReserved(false)
        preferenceScreen.addPreference(venetiaSubscriptionsPreference)

        val hideGroupSwitcherPreference = CheckBoxPreference(context)
        hideGroupSwitcherPreference.setKey("pref_key_hide_switcher_for_group_magazines")
        hideGroupSwitcherPreference.setTitle("Hide section switcher for group magazines")
        hideGroupSwitcherPreference.setDefaultValue(false)
        hideGroupSwitcherPreference.setIconSpaceReserved(false)
        preferenceScreen.addPreference(hideGroupSwitcherPreference)

        // The screen is installed before the custom-feeds category is added, so that category
        // appears last.
        setPreferenceScreen(preferenceScreen)

        addCustomFeedsPreferences(context, preferenceScreen)
    }

    /**
     * Adds a category holding the master switch and a TOC checkbox that depends on it.
     */
    private fun addCustomFeedsPreferences(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("Custom feeds")
        category.setIconSpaceReserved(false)
        preferenceScreen.addPreference(category)

        val customFeedSwitch = SwitchPreferenceCompat(context)
        customFeedSwitch.setKey("pref_key_enable_custom_feeds_features")
        customFeedSwitch.setTitle("Enable Custom Feeds")
        customFeedSwitch.setSummary("(switch off to disable all Custom Feed features)")
        customFeedSwitch.setDefaultValue(false)
        customFeedSwitch.setOnPreferenceChangeListener { preference, newValue ->
            onCustomFeedsChanged(context, preference, newValue)
        }

        customFeedSwitch.setIconSpaceReserved(false)
        category.addPreference(customFeedSwitch)

        val showCustomFeedInToc = CheckBoxPreference(context)

        showCustomFeedInToc.setKey("pref_key_show_custom_feeds_in_toc")
        showCustomFeedInToc.setTitle("  ►  Show Custom Feeds tab in TOC")
        // Defaults to true, as the TOC reader does, so the tab stays on unless it is turned off.
        showCustomFeedInToc.setDefaultValue(true)
        showCustomFeedInToc.setOnPreferenceChangeListener { preference, newValue ->
            onCustomFeedsTocChanged(context, preference, newValue)
        }

        showCustomFeedInToc.setIconSpaceReserved(false)
        category.addPreference(showCustomFeedInToc)
        // Set after both rows are in the hierarchy, so the key resolves. While the switch is off
        // the checkbox is disabled, and isCustomFeedsTocEnabled returns false regardless of the
        // checkbox's value.
        showCustomFeedInToc.setDependency("pref_key_enable_custom_feeds_features")
    }


    private fun onCustomFeedsChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        // Only Boolean true counts as checked, and null or any other value counts as unchecked.
        // Example: newValue true gives the message "Custom Feeds enabled".
        val newCheckedState = (newValue == true)
        AppRestarter.showRestartDialog(context, "Custom Feeds ${if (newCheckedState) "enabled" else "disabled"}")
        return true
    }

    private fun onCustomFeedsTocChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        val newCheckedState = (newValue == true)
        // Uses the same mapping as above. Example: unchecking gives "Custom Feeds tab in TOC
        // disabled".
        AppRestarter.showRestartDialog(context, "Custom Feeds tab in TOC ${if (newCheckedState) "enabled" else "disabled"}")
        return true
    }

    private fun onSnapScrollingChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        val newCheckedState = (newValue == true)

        // Example: unchecking gives "NGL snap-scrolling disabled". Returning true stores the new
        // value.
        AppRestarter.showRestartDialog(context, "NGL snap-scrolling ${if (newCheckedState) "enabled" else "disabled"}")
        return true
    }
}
