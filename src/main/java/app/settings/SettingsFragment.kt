/*
 * Builds the settings screen in code instead of from XML and keeps each row's summary in step with
 * the stored values it shows. onCreatePreferences calls one builder per category, in a fixed
 * order, and each builder adds its own rows to a single root screen. Rows whose summaries can
 * change get keys, so the shared-preference listener can find them again with findPreference and
 * refresh their text. That listener is registered on the settings and user preference stores in
 * onCreate and removed in onDestroy. The notification switch follows the real POST_NOTIFICATIONS
 * grant, which is re-read after a permission result and on every resume.
 */
package app.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import androidx.preference.TwoStatePreference

import app.consent.ConsentManager
import app.prefs.PermissionHelper
import app.prefs.PrefsDelegates

import ads2.ActivityNavigator
import ads2.HelpshiftSupport
import ads2.LocalTopicLocationManager
import ads2.ThemeManager
import dialogs.withTitle

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.core.R
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.PreferenceWithContextualHelp
import flipboard.service.AppPreferences
import flipboard.service.ConfigLoader
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

import observers.EmptyConsumer

import text.StringUtils

/**
 * Rows open sub-fragments through their fragment class name, open activities through an intent, or
 * run a click listener. A listener that returns true marks the click as handled.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    companion object {
        /**
         * Stored in the settings preferences with a default of 0, so on a fresh install the
         * cooldown check passes on the first call, as long as the configured cooldown is shorter
         * than the current epoch time in milliseconds.
         */
        private val lastSeenPermissionDialogMillis = PrefsDelegates.longPref(
            AppPreferences.getSettingsPrefs(),
            "pref_key_push_notifications_permission_dialog_last_seen",
            0L
        )

        /**
         * Every read and write of this property goes through the long preference above, so the
         * timestamp survives process restarts.
         */
        private var pushNotificationsPermissionDialogLastSeenMillis by lastSeenPermissionDialogMillis

        /**
         * Returns true only when a permission request was actually launched. It returns false on
         * older platforms, when the permission is already granted, or while the cooldown is still
         * running.
         */
        fun shouldShowPushPermissionDialog(activity: Activity, launcher: ActivityResultLauncher<String>): Boolean = activity.requestNotificationPermissionIfNeeded(launcher)

        /**
         * Requests the notification permission if it has not been granted and the configured cooldown
         * since the last request has passed. Returns true if the request was made.
         */
        fun Activity.requestNotificationPermissionIfNeeded(requestPermissionLauncher: ActivityResultLauncher<String>): Boolean {
            // The POST_NOTIFICATIONS runtime permission exists only from API 33 (Android 13) on,
            // so older versions never request it.
            if (Build.VERSION.SDK_INT >= 33 && !PermissionHelper.isPermissionGranted(this, Manifest.permission.POST_NOTIFICATIONS)) {
                val now = System.currentTimeMillis()
                // Example: with a cooldown of 86,400,000 ms and a last request at time T, a call
                // at T+3,600,000 returns false, and a call at or after T+86,400,000 asks again.
                if (now >= pushNotificationsPermissionDialogLastSeenMillis + ConfigLoader.getConfig().pushNotificationPermissionDialogCooldownMillis) {
                    // The timestamp is written before the request is made, so the cooldown starts
                    // even if the user dismisses the system dialog.
                    pushNotificationsPermissionDialogLastSeenMillis = now
                    PermissionHelper.requestPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS,
                        requestPermissionLauncher
                    )
                    return true
                }
            }

            return false
        }

        /**
         * Falls back to the "none" string when no edition is selected.
         */
        private fun getContentGuideSummary(fragment: SettingsFragment): String {
            return ContentGuideManager.selectedEdition?.displayName
                ?: fragment.getString(R.string.settings_content_guide_none)
        }

        /**
         * Picks a string by count. Zero gives the "none" text, one gives the singular format, and
         * any other count, for example 3, gives the plural format filled with that number.
         */
        private fun getMutedAuthorsSummary(fragment: SettingsFragment): String {
            return when (val muteCount = FlipboardManager.instance.user.mutedAuthorIds.size) {
                0 -> fragment.getString(R.string.settings_muted_authors_none)
                1 -> fragment.getString(R.string.settings_muted_authors_singular_format, 1)
                else -> fragment.getString(R.string.settings_muted_authors_plural_format, muteCount)
            }
        }
    }

    /**
     * Handles the permission result. The toggle is looked up by key, and it only exists on API
     * 33+, so on older versions the lookup gives null and nothing happens. When found, the switch
     * and its summary are set to match the granted flag.
     */
    private val requestPermissionLauncher = PermissionHelper.registerPermissionLauncher(this) { isGranted ->
        findPreference<Preference>("pref_key_push_notifications_toggle")
            ?.takeIf { it is TwoStatePreference }
            ?.let {
                updateNotificationToggle(it as TwoStatePreference, isGranted)
            }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Persistent rows on this screen, such as the "fullscreen" checkbox, read and write this
        // named preference file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()

        // The categories appear on screen in the order these builders add them. Each builder
        // returns having attached its category to rootScreen.
        val rootScreen = preferenceManager.createPreferenceScreen(context)
        this.addAccountOptions(context, rootScreen)
        this.addNotificationOptions(context, rootScreen)
        this.addDisplayOptions(context, rootScreen)
        this.addContentOptions(context, rootScreen)
        this.addDataAndCacheOptions(context, rootScreen)
        this.addAboutOptions(context, rootScreen)
        this.addInternalOptions(context, rootScreen)
        // The finished screen is assigned only after every row exists, so rows built inside the
        // helpers are already there when it is shown.
        preferenceScreen = rootScreen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One listener watches both stores, because the refreshed keys are spread across them. The
        // listener is held in a field, which keeps a strong reference; SharedPreferences holds
        // only a weak one to registered listeners.
        AppPreferences.getSettingsPrefs().registerOnSharedPreferenceChangeListener(preferenceChangeListener)
        AppPreferences.getUserPrefs().registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onDestroy() {
        // Unregisters from the same two stores, so a destroyed fragment no longer receives changes
        // or touches its preferences.
        AppPreferences.getSettingsPrefs().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        AppPreferences.getUserPrefs().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onDestroy()
    }

    private fun addContentOptions(context: Context, screen: PreferenceScreen) {
        val contentCategory = PreferenceCategory(context).apply {
            setTitle(R.string.content_options)
            isIconSpaceReserved = false
        }
        screen.addPreference(contentCategory)

        // The summary is computed once here, then recomputed whenever MuteActivity returns,
        // whatever its result code. If the host is not a FlipboardActivity, the click does nothing
        // but is still reported as handled.
        val mutedAuthors = Preference(context).apply {
            setTitle(R.string.settings_muted_authors_title)
            summary = getMutedAuthorsSummary(this@SettingsFragment)
            setOnPreferenceClickListener {
                (activity as? FlipboardActivity)?.let { activity ->
                    activity.startActivityForResultWithListener(
                        Intent(context, MuteActivity::class.java),
                        1338
                    ) { _, _, _ ->
                        // Update muted authors summary.
                        summary = getMutedAuthorsSummary(this@SettingsFragment)
                    }
                }
                true
            }
            isIconSpaceReserved = false
        }
        contentCategory.addPreference(mutedAuthors)

        val manageBlockedUsers = Preference(context).apply {
            setTitle(R.string.blocked_people)
            // Because an intent is set, the default preference click handling starts the activity.
            // No listener is needed.
            intent = Intent(context, ManageBlockedUsersActivity::class.java)
            isIconSpaceReserved = false
        }
        contentCategory.addPreference(manageBlockedUsers)

        // Shown only when the host is a FlipboardActivity, which makes the cast inside the
        // listener hold, and when location content is available for this user.
        if (activity is FlipboardActivity && LocalTopicLocationManager.isLocationAvailableForUser()) {
            val addLocalRegion = Preference(context).apply {
                setTitle(R.string.settings_add_local_content_title)
                setOnPreferenceClickListener {
                    LocalTopicLocationManager.onLocationPromptRequested(
                        activity as FlipboardActivity,
                        "settings"
                    )
                    // Returning false leaves the click unhandled. This row sets no intent or
                    // fragment, so nothing else runs after the prompt.
                    false
                }
                isIconSpaceReserved = false
            }
            contentCategory.addPreference(addLocalRegion)
        }

        val contentGuide = PreferenceWithContextualHelp(context, "394").apply {
            setTitle(R.string.settings_content_guide_title)
            fragment = EditionSettingsFragment::class.java.name
            // The summary stays unset until the content guide source first emits. Each emission
            // then re-reads the selected edition.
            StringUtils.toObservable(ContentGuideManager.getContentGuide())
                .doOnNext {
                    summary = getContentGuideSummary(this@SettingsFragment)
                }
                .subscribe(EmptyConsumer())
            isIconSpaceReserved = false
        }

        contentCategory.addPreference(contentGuide)
    }

    private fun addDisplayOptions(context: Context, screen: PreferenceScreen) {
        val displayOptions = PreferenceCategory(context).apply {
            setTitle(R.string.settings_display_options)
            isIconSpaceReserved = false
        }
        screen.addPreference(displayOptions)

        // Display mode is offered only on non-Boxer phones. On other devices the row is absent,
        // and the listener's lookup for it returns null.
        if (!FlipboardManager.instance.isBoxer && !FlipboardManager.instance.isTablet) {
            val displayMode = Preference(context).apply {
                key = "pref_key_display_mode"
                // Not persisted. The key exists only so the change listener can find this row and
                // refresh its summary when "pref_key_ngl_toggle" changes.
                isPersistent = false
                setTitle(R.string.feed_display_setting_mode)
                setSummary(DisplayModeFragment.getCurrentDisplayNameResId())
                fragment = DisplayModeFragment::class.java.name
                isIconSpaceReserved = false
            }
            displayOptions.addPreference(displayMode)
        }

        // This row has no key, so its summary is set only here and is not refreshed by the change
        // listener.
        PreferenceWithContextualHelp(context, "1583").apply {
            setTitle(R.string.item_display_mode_setting)
            setSummary(ItemDisplayModeFragment.getCurrentDisplayNameResId())
            fragment = ItemDisplayModeFragment::class.java.name
            isIconSpaceReserved = false
        }.let {
            displayOptions.addPreference(it)
        }

        val themeOptions = Preference(context).apply {
            // Keyed so that a change to "pref_key_day_night_mode" can refresh the theme summary
            // shown here.
            key = "pref_key_display_theme"
            isPersistent = false
            setTitle(R.string.theme_options_title)
            setSummary(ThemeManager.loadThemeOption().displayNameResId)
            fragment = RadioSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }
        displayOptions.addPreference(themeOptions)

        // Persisted under "fullscreen" in the settings file, defaulting to unchecked. In androidx,
        // the checkbox flips and saves its value before the click listener runs, so
        // applyFullscreen is called after the new state is stored.
        CheckBoxPreference(context).apply {
            key = "fullscreen"
            setTitle(R.string.settings_full_screen)
            setDefaultValue(false)
            setOnPreferenceClickListener {
                (activity as? FlipboardActivity)?.let { activity ->
                    activity.applyFullscreen()
                }
                true
            }
            isIconSpaceReserved = false
        }.let {
            displayOptions.addPreference(it)
        }
    }

    private fun addInternalOptions(context: Context, screen: PreferenceScreen) {
        // Everything below is added only for internal builds. Other builds get no category at all.
        if (!FlipboardManager.instance.isInternalBuild) {
            return
        }

        val category = PreferenceCategory(context).apply {
            setTitle(R.string.settings_header_flipster)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        if (FlipboardManager.instance.isInternalBuild) {
            val toolsPreference = Preference(context).apply {
                title = "Tools"
                fragment = ToolsFragment::class.java.name
                isIconSpaceReserved = false
            }
            category.addPreference(toolsPreference)

            val eduHintsPreference = Preference(context).apply {
                title = "Edu & Hints"
                fragment = ResetStatesFragment::class.java.name
                isIconSpaceReserved = false
            }
            category.addPreference(eduHintsPreference)
        }

        category.addPreference(
            Preference(context).apply {
                title = "Ads"
                fragment = AdsSettingsFragment::class.java.name
                isIconSpaceReserved = false
            }
        )

        if (FlipboardManager.instance.isInternalBuild) {
            category.addPreference(
                Preference(context).apply {
                    title = "Labs"
                    fragment = FeatureSettingsFragment::class.java.name
                    isIconSpaceReserved = false
                }
            )

            category.addPreference(
                Preference(context).apply {
                    title = "Experiments"
                    fragment = ExperimentsFragment::class.java.name
                    isIconSpaceReserved = false
                }
            )

            category.addPreference(
                Preference(context).apply {
                    title = "Debug Logs"
                    fragment = FlogSettingsFragment::class.java.name
                    isIconSpaceReserved = false
                }
            )
        }
    }

    private fun addNotificationOptions(context: Context, screen: PreferenceScreen) {
        val notificationOptions = FLPreferenceCategory(context).apply {
            // Collapsible, with no title set here, unlike the other categories.
            isCollapsible = true
            isIconSpaceReserved = false
        }
        screen.addPreference(notificationOptions)

        // The manage-notifications row needs both the grouped config and the user's own push
        // settings. If either is null, the row is left out.
        if (ConfigLoader.getConfig().pushNotificationSettingsGrouped != null &&
            FlipboardManager.instance.user.pushNotificationSettings != null
        ) {
            notificationOptions.addPreference(
                PreferenceWithContextualHelp(context, "537").apply {
                    setTitle(R.string.settings_manage_notifications_title)
                    fragment = PushNotificationsFragment::class.java.name
                    isIconSpaceReserved = false
                }
            )
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not persisted. Its checked state always mirrors the actual permission grant, set
            // here at build, after a permission result and in onResume.
            val pushNotificationToggle = SwitchPreferenceCompat(context).apply {
                key = "pref_key_push_notifications_toggle"
                isPersistent = false
                setTitle(R.string.settings_notifications_title)
                val hasNotificationPermission = PermissionHelper.isPermissionGranted(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                )
                updateNotificationToggle(this, hasNotificationPermission)
                // When this listener runs, the switch has already flipped. So isChecked being true
                // means the user just turned it on, and false means they just turned it off.
                setOnPreferenceClickListener {
                    if (isChecked) {
                        // If the helper reports that the system dialog cannot be shown, the flip
                        // is undone and a dialog offers to restart the app or postpone.
                        if (!PermissionHelper.requestPermission(
                                requireActivity(),
                                Manifest.permission.POST_NOTIFICATIONS,
                                requestPermissionLauncher
                            )
                        ) {
                            // we can't show the permission dialog here, so revert the toggle and show an error
                            isChecked = !isChecked
                            MaterialAlertDialogBuilder(context)
                                .withTitle(R.string.push_notifications_permission_reenable_error_title)
                                .setMessage(R.string.push_notifications_permission_reenable_error_message)
                                .setPositiveButton(R.string.close_app_button) { _, _ ->
                                    AppRestarter.restartApp(context)
                                }
                                .setNegativeButton(R.string.restart_dialog_button_later, null)
                                .show()
                        }
                    } else {
                        // Turning the switch off sends the user to the system permission settings,
                        // and the switch shows off for now. onResume re-reads the real grant when
                        // the user comes back.
                        PermissionHelper.openPermissionSettings(
                            context,
                            Manifest.permission.POST_NOTIFICATIONS
                        )
                        updateNotificationToggle(this, false)
                    }
                    true
                }
                isIconSpaceReserved = false
            }
            notificationOptions.addPreference(pushNotificationToggle)
        }

        notificationOptions.addPreference(
            Preference(context).apply {
                setTitle(R.string.widget_settings)
                fragment = WidgetSettingsFragment::class.java.name
                isIconSpaceReserved = false
            }
        )

        // The title depends on which consent regime applies. When both apply, the US "do not sell"
        // wording wins, because it is checked first.
        if (ConsentManager.isUsNatApplies || ConsentManager.isGdprApplies) {
            val privacySettings = Preference(context).apply {
                setTitle(
                    if (ConsentManager.isUsNatApplies) {
                        R.string.do_not_sell_my_info
                    } else {
                        R.string.privacy_settings_title
                    }
                )
                setOnPreferenceClickListener {
                    (activity as? FlipboardActivity)?.let { activity ->
                        ConsentManager.tryShowConsentPrivacyManager(activity)
                    }
                    true
                }
                isIconSpaceReserved = false
            }
            notificationOptions.addPreference(privacySettings)
        }
    }

    /**
     * The summary follows the checked state. Checked clears the summary, and unchecked shows the
     * prompt message asking the user to enable notifications.
     */
    private fun updateNotificationToggle(pushNotificationToggle: TwoStatePreference, isPermitted: Boolean) {
        pushNotificationToggle.isChecked = isPermitted
        if (pushNotificationToggle.isChecked) {
            pushNotificationToggle.summary = null
        } else {
            pushNotificationToggle.setSummary(R.string.prompt_message_v2)
        }
    }

    private fun addDataAndCacheOptions(context: Context, screen: PreferenceScreen) {
        val dataAndCacheOptions = PreferenceCategory(context).apply {
            setTitle(R.string.settings_advanced_title)
            isIconSpaceReserved = false
        }
        screen.addPreference(dataAndCacheOptions)

        val mobileData = Preference(context).apply {
            // The key and isPersistent = false mean this row stores nothing. It is only found
            // again by the listener when "mobile_data" changes.
            key = "pref_key_reduce_data_usage"
            isPersistent = false
            setTitle(R.string.settings_mobile_data)
            setSummary(MobileDataSettingsFragment.getCurrentDisplayNameResId())
            fragment = MobileDataSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }
        dataAndCacheOptions.addPreference(mobileData)

        val contentCache = PreferenceWithContextualHelp(context, "550").apply {
            // Refreshed by the listener when either "cache_size" or "cache_location" changes,
            // because both feed into the summary.
            key = "pref_key_content_cache"
            isPersistent = false
            setTitle(R.string.settings_content_cache)
            summary = CacheSettingsFragment.getSummary()
            fragment = CacheSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }
        dataAndCacheOptions.addPreference(contentCache)
    }

    private fun addAboutOptions(context: Context, screen: PreferenceScreen) {
        val about = PreferenceCategory(context).apply {
            setTitle(R.string.settings_about_title)
            isIconSpaceReserved = false
        }
        screen.addPreference(about)

        val helpAndContact = Preference(context).apply {
            setTitle(R.string.settings_help_and_contact_us_title)
            // The activity may be null if the fragment is detached. In that case the click is
            // swallowed and help is not opened.
            setOnPreferenceClickListener {
                val activity = activity
                if (activity != null) {
                    HelpshiftSupport.openHelp(activity)
                }
                true
            }
            isIconSpaceReserved = false
        }
        about.addPreference(helpAndContact)

        val version = Preference(context).apply {
            setTitle(R.string.about_vc_title)
            // Example: a versionName of "1.0" and a buildNumber of 42 give the app title followed
            // by " 1.0, 42".
            summary = (getString(R.string.flipboard_app_title) + " " +
                FlipboardManager.instance.versionName +
                ", " +
                FlipboardManager.instance.buildNumber)
            intent = Intent(context, AboutActivity::class.java)
            isIconSpaceReserved = false
        }
        about.addPreference(version)

        val privacyPolicy = Preference(context).apply {
            setTitle(R.string.about_screen_privacy_policy)
            setOnPreferenceClickListener {
                ActivityNavigator.openUrl(
                    context,
                    getString(R.string.about_screen_privacy_policy),
                    ConfigLoader.getConfig().getPrivacyPolicyURLString(),
                    "settings"
                )
                true
            }
            isIconSpaceReserved = false
        }
        about.addPreference(privacyPolicy)
    }

    private fun addAccountOptions(context: Context, screen: PreferenceScreen) {
        val accountOptions = PreferenceCategory(context).apply {
            setTitle(R.string.settings_account_options)
            isIconSpaceReserved = false
        }
        screen.addPreference(accountOptions)

        // Logged-in users get account management rows. Logged-out Boxer users get an empty account
        // category, since none of the else-branch rows are added for them.
        if (FlipboardManager.instance.user.isLoggedIn) {
            val flipboardAccount = Preference(context).apply {
                setTitle(R.string.flipboard_account_title)
                fragment = AccountSettingsFragment::class.java.name
                isIconSpaceReserved = false
            }
            accountOptions.addPreference(flipboardAccount)

            val connectedAccounts = Preference(context).apply {
                setTitle(R.string.connected_accounts)
                intent = GenericFragmentActivity.createIntent(
                    context,
                    getString(R.string.connected_accounts),
                    2,
                    "settings",
                    1
                )
                isIconSpaceReserved = false
            }
            accountOptions.addPreference(connectedAccounts)
        } else {
            if (!FlipboardManager.instance.isBoxer) {
                val createAccount = Preference(context).apply {
                    setTitle(R.string.fl_account_create_button_title)
                    setSummary(R.string.fl_account_signup_subheader)
                    setOnPreferenceClickListener {
                        // Passing false starts the account creation flow, while the login row
                        // below passes true for login only.
                        startLogin(false)
                        true
                    }
                    isIconSpaceReserved = false
                }
                accountOptions.addPreference(createAccount)

                accountOptions.addPreference(
                    Preference(context).apply {
                        setTitle(R.string.login_button)
                        setSummary(R.string.fl_account_login_subheader)
                        setOnPreferenceClickListener {
                            startLogin(true)
                            true
                        }
                        isIconSpaceReserved = false
                    }
                )

                accountOptions.addPreference(
                    Preference(context).apply {
                        setTitle(R.string.erase_content_and_settings_row_title)
                        setOnPreferenceClickListener {
                            // An "enter" alert event is sent when the prompt opens. The matching
                            // "exit" event is sent from the dismiss listener.
                            val usageEvent: UsageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                            usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
                            usageEvent.submit(true)
                            // Captured by both dialog callbacks. The positive button sets it
                            // before the dialog dismisses, so the exit event records success 1
                            // only after the user accepts, and 0 on cancel or an outside tap.
                            var logout = false
                            val builder = MaterialAlertDialogBuilder(context).apply {
                                withTitle(R.string.erase_content_and_settings_prompt_title)
                                setMessage(R.string.erase_content_and_settings_prompt_message)
                                setPositiveButton(R.string.erase_content_and_settings_prompt_accept) { _, _ ->
                                    logout = true
                                    FlipboardManager.instance.logOutWithScreen(activity)
                                }
                                setNegativeButton(R.string.cancel_button, null)
                                setOnDismissListener {
                                    val usageEvent: UsageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                                    usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
                                    usageEvent.set(UsageEvent.CommonEventData.success, (if (logout) 1 else 0))
                                    usageEvent.submit(true)
                                }
                            }
                            builder.show()
                            true
                        }
                        isIconSpaceReserved = false
                    }
                )
            }
        }
    }

    /**
     * On a successful login, the app is relaunched through LaunchActivity with NEW_TASK and
     * CLEAR_TASK. This replaces the whole back stack, including this screen, so it starts fresh in
     * the logged-in state.
     */
    private fun startLogin(isLoginOnly: Boolean) {
        (activity as? FlipboardActivity)?.let { flipboardActivity ->
            AccountLoginActivity.startForResult(
                flipboardActivity,
                "settings",
                null,
                isLoginOnly,
                false,
                false,
                false,
                requestCode = 1337
            ) { result ->
                val context = context
                // The result can arrive after the fragment is detached. When context is null, the
                // relaunch is skipped.
                if (context != null) {
                    if (result.isSuccess) {
                        val myIntent = LaunchActivity.createIntent(context, "settings")
                        myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(myIntent)
                    }
                }
            }
        }
    }

    /**
     * Maps each stored key to the row whose summary depends on it. Keys not listed here are
     * ignored. A row that was never added gives null from findPreference, and the ?.let skips it.
     */
    private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        when (key) {
            "cache_size", "cache_location" -> {
                findPreference<Preference>("pref_key_content_cache")?.let { contentCachePref ->
                    contentCachePref.summary = CacheSettingsFragment.getSummary()
                }
            }
            "pref_key_ngl_toggle" -> {
                findPreference<Preference>("pref_key_display_mode")?.let { display ->
                    display.setSummary(DisplayModeFragment.getCurrentDisplayNameResId())
                }
            }
            "pref_key_day_night_mode" -> {
                findPreference<Preference>("pref_key_display_theme")?.let { themeOptions ->
                    themeOptions.setSummary(ThemeManager.loadThemeOption().displayNameResId)
                }
            }
            "mobile_data" -> {
                findPreference<Preference>("pref_key_reduce_data_usage")?.let { reduceDataUsage ->
                    reduceDataUsage.setSummary(MobileDataSettingsFragment.getCurrentDisplayNameResId())
                }
            }
        }
    }

    /**
     * The permission can change in system settings while the screen is in the background, so the
     * switch is re-synced every time it resumes. This is done only on API 33+, where the switch
     * exists.
     */
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            findPreference<Preference>("pref_key_push_notifications_toggle")
                ?.takeIf { it is TwoStatePreference }
                ?.let {
                    val context = requireContext()
                    updateNotificationToggle(
                        it as TwoStatePreference,
                        PermissionHelper.isPermissionGranted(
                            context,
                            Manifest.permission.POST_NOTIFICATIONS
                        )
                    )
                }
        }
    }
}
