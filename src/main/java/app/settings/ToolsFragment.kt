/*
 * Builds a developer settings screen in code, with Server, Localization, General, Feeds, Push
 * Notifications and Consent categories, and exposes the overrides it stores. onCreatePreferences
 * creates the screen and calls one add method per category. Each add method wires listeners to
 * companion helpers, which open dialogs, post mock notifications or offer a restart through
 * AppRestarter. Companion properties read stored overrides from AppPreferences.settingsPrefs and
 * fall back to the loaded config. Only the issue-attachment path is asynchronous: openJiraSection
 * runs it in a fragment-owned scope, and onDestroy cancels that scope's job.
 */
package app.settings

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import dialogs.setTitleText
import app.consent.ConsentManager
import app.di.LocaleOverrideManager
import app.prefs.ViewUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.GenericFragmentActivity
import flipboard.core.R
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionPageLayouter
import flipboard.model.NotificationMessage
import flipboard.notifications.NotificationDisplayer as NotificationHandler
import flipboard.service.AppPreferences
import flipboard.service.ConfigLoader
import flipboard.service.FlapBaseUrlSettings
import flipboard.service.FlipboardManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.LoadingDialog

/**
 * A collection of items for testers and developers.
 */
class ToolsFragment : PreferenceFragmentCompat() {
    /**
     * Parent job of every coroutine this fragment launches; cancelling it in onDestroy cancels
     * them all at once.
     */
    private val job = Job()
    /**
     * Defaults to the main dispatcher, so launches that name no dispatcher run on the UI thread;
     * openJiraSection overrides this with the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * The order of the add calls below decides the order of the categories on screen. Every keyed
     * preference persists through the preference manager, so the file name must be set before any
     * preference is attached.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Keyed preferences such as the consent overrides and the tracing switch are written to
        // this named preferences file.
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        // The screen is built entirely in code rather than inflated from XML, and becomes visible
        // only when it is installed at the end of this method.
        val screen = preferenceManager.createPreferenceScreen(context)

        addServerPreferences(context, screen)
        addLocalizationPreferences(context, screen)
        addGeneralPreferences(context, screen)
        addFeedsPreferences(context, screen)
        addPushNotificationPreferences(context, screen)
        addConsentPreferences(context, screen)

        setPreferenceScreen(screen)
    }

    /**
     * Adds a single entry that lets a tester pick a section template. Its summary shows the forced
     * template's name, or a placeholder when no template is forced.
     */
    private fun addFeedsPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("Feeds")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        val forceTemplatePref = Preference(context)
        forceTemplatePref.setTitle("Force section template (temporarily)")
        // getForcedTemplate may return null, which happens when no template is forced; the summary
        // then reads "(Not forced)".
        val forcedTemplate = SectionPageLayouter.getForcedTemplate()?.name ?: "(Not forced)"
        forceTemplatePref.setSummary(forcedTemplate)
        // The outer forceTemplatePref is passed along explicitly so the picker's callback can
        // rewrite this entry's summary after a choice.
        forceTemplatePref.setOnPreferenceClickListener {
            onForceTemplateClick(context, forceTemplatePref, it)
        }
        forceTemplatePref.setIconSpaceReserved(false)
        category.addPreference(forceTemplatePref)
    }

    /**
     * Adds the app mode override, a crash trigger, the local topics switch, a link to the dialog
     * viewer, and the issue attachment opener.
     */
    private fun addGeneralPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("General")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        // Persisted under "pref_app_mode_override", the same key that onAppModeChanged reads to
        // detect a real change.
        val appModeOverridePref = ListPreference(context)
        appModeOverridePref.setKey("pref_app_mode_override")
        appModeOverridePref.setTitle("Application Mode Override")
        appModeOverridePref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        appModeOverridePref.setDialogTitle("Application Mode Override")
        // Entries and entry values are identical strings, so the stored value is the label itself,
        // for example "Tablet".
        appModeOverridePref.setEntries(arrayOf("(Auto-detect)", "Phone", "Tablet"))
        appModeOverridePref.setEntryValues(arrayOf("(Auto-detect)", "Phone", "Tablet"))
        appModeOverridePref.setDefaultValue("(Auto-detect)")
        // The listener runs before the new value is saved, which lets onAppModeChanged compare it
        // with the value still on disk.
        appModeOverridePref.setOnPreferenceChangeListener { p, o ->
            onAppModeChanged(context, p, o)
        }
        appModeOverridePref.setIconSpaceReserved(false)
        category.addPreference(appModeOverridePref)

        val crashTestPref = Preference(context)
        crashTestPref.setTitle("Test crash")
        crashTestPref.setSummary("Throws an exception, crashing the app")
        // Clicking deliberately throws from the click handler, which crashes the app. This is
        // useful for checking crash reporting.
        crashTestPref.setOnPreferenceClickListener {
            onTestCrashClick(it)
        }
        crashTestPref.setIconSpaceReserved(false)
        category.addPreference(crashTestPref)

        // Persisted boolean switch; any toggle offers a restart, since the dialog is only
        // considered on cold launch.
        val shouldShowUserSelectedLocationDialogue =
            SwitchPreferenceCompat(context).apply {
                setKey("pref_key_should_show_location_dialog")
                setTitle("Show local topics dialog")
                setSummary("on cold app launch")
                setOnPreferenceChangeListener { preference, newValue ->
                    onLocalTopicsChanged(context, preference, newValue)
                }
                setIconSpaceReserved(false)
            }
        category.addPreference(shouldShowUserSelectedLocationDialogue)

        val testDialogPref = Preference(context).apply {
            setTitle("Dialog Viewer")
            // Opens DialogTestSettingsFragment through the preference fragment mechanism instead
            // of a click listener.
            setFragment(DialogTestSettingsFragment::class.java.name)
            setIconSpaceReserved(false)
        }
        category.addPreference(testDialogPref)

        val showJiraIssuePref = Preference(context).apply {
            setTitle("Jira Selected Section attachment viewer")
            setOnPreferenceClickListener {
                // The fragment itself is passed so the dialog's buttons can call the instance
                // method openJiraSection from the companion.
                showJiraDialog(context, this@ToolsFragment, it)
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(showJiraIssuePref)
    }

    /**
     * Adds the locale override entry. Its summary is refreshed by onLocaleChangedCallback after
     * the dialog closes.
     */
    private fun addLocalizationPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("Localization")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        val localeOverridePref = Preference(context)
        localeOverridePref.setTitle("Locale Override")
        localeOverridePref.setSummary(currentLocaleName())
        localeOverridePref.setOnPreferenceClickListener {
            onLocaleClick(context, localeOverridePref, it)
        }
        localeOverridePref.setIconSpaceReserved(false)
        category.addPreference(localeOverridePref)
    }

    /**
     * Adds one entry per mock push notification type. Each click builds a NotificationMessage and
     * hands it straight to NotificationHandler, with no server involved.
     */
    private fun addPushNotificationPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("Push Notifications")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        val pushTestAddedPostPref = Preference(context)
        pushTestAddedPostPref.setTitle("Mock push notification (addedpost)")
        pushTestAddedPostPref.setOnPreferenceClickListener {
            mockAddedPostNotification(context, it)
        }
        pushTestAddedPostPref.setIconSpaceReserved(false)
        category.addPreference(pushTestAddedPostPref)

        val pushTestCommentedYourPostPref = Preference(context)
        pushTestCommentedYourPostPref.setTitle("Mock push notification (commentedyourpost)")
        pushTestCommentedYourPostPref.setOnPreferenceClickListener {
            mockCommentedYourPostNotification(context, it)
        }
        pushTestCommentedYourPostPref.setIconSpaceReserved(false)
        category.addPreference(pushTestCommentedYourPostPref)

        val pushTestCommentedPostYouCommentedPref = Preference(context)
        pushTestCommentedPostYouCommentedPref.setTitle("Mock push notification (commentedpostyoucommented)")
        pushTestCommentedPostYouCommentedPref.setOnPreferenceClickListener {
            mockCommentedPostYouCommentedNotification(context, it)
        }
        pushTestCommentedPostYouCommentedPref.setIconSpaceReserved(false)
        category.addPreference(pushTestCommentedPostYouCommentedPref)

        val pushTestStoryPref = Preference(context)
        pushTestStoryPref.setTitle("Mock push notification story")
        pushTestStoryPref.setOnPreferenceClickListener {
            mockStoryNotification(context, it)
        }
        pushTestStoryPref.setIconSpaceReserved(false)
        category.addPreference(pushTestStoryPref)

        val pushTestActivitypubMentionPref = Preference(context)
        pushTestActivitypubMentionPref.setTitle("Mock push notification (activitypubMention)")
        pushTestActivitypubMentionPref.setOnPreferenceClickListener {
            mockActivitypubMentionNotification(context, it)
        }
        pushTestActivitypubMentionPref.setIconSpaceReserved(false)
        category.addPreference(pushTestActivitypubMentionPref)

        val pushTestActivitypubDirectReplyPref = Preference(context)
        pushTestActivitypubDirectReplyPref.setTitle("Mock push notification (activitypubDirectReply)")
        pushTestActivitypubDirectReplyPref.setOnPreferenceClickListener {
            mockActivitypubDirectReplyNotification(context, it)
        }
        pushTestActivitypubDirectReplyPref.setIconSpaceReserved(false)
        category.addPreference(pushTestActivitypubDirectReplyPref)

        val pushTestActivitypubThreadReplyPref = Preference(context)
        pushTestActivitypubThreadReplyPref.setTitle("Mock push notification (activitypubThreadReply)")
        pushTestActivitypubThreadReplyPref.setOnPreferenceClickListener {
            mockActivitypubThreadReplyNotification(context, it)
        }
        pushTestActivitypubThreadReplyPref.setIconSpaceReserved(false)
        category.addPreference(pushTestActivitypubThreadReplyPref)
    }

    /**
     * Adds the base URL entry, the server tracing switch and a link to the request logs screen.
     */
    private fun addServerPreferences(context: Context, screen: PreferenceScreen) {
        // Server info
        val category = PreferenceCategory(context)
        category.setTitle("Server")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        val currentWebServerURLPref = Preference(context)
        currentWebServerURLPref.setTitle("Flap base URL")
        // The summary is read once here. It is refreshed only through updateFlapBaseUrlSummary
        // after the override dialog reports a change.
        currentWebServerURLPref.setSummary(FlapBaseUrlSettings.getBaseUrl())
        currentWebServerURLPref.setOnPreferenceClickListener {
            onFlapBaseUrlClick(context, currentWebServerURLPref, it)
        }
        currentWebServerURLPref.setIconSpaceReserved(false)
        category.addPreference(currentWebServerURLPref)

        // Persisted under "force_enable_server_tracing", which isServerTracingForced reads back.
        // It defaults to off when never set.
        val forceServerTracing = SwitchPreferenceCompat(context).apply {
            setKey("force_enable_server_tracing");
            setTitle("Force enable server tracing")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        }
        category.addPreference(forceServerTracing)

        val requestLogs = Preference(context).apply {
            setTitle("Request Logs")
            setOnPreferenceClickListener {
                onRequestLogsClick(this@ToolsFragment, context, it)
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(requestLogs)
    }

    /**
     * Adds the USNat and GDPR three-way overrides, the staging toggle and the clear action. The
     * stored values are decoded by the companion properties.
     */
    private fun addConsentPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("Consent")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        category.addPreference(ListPreference(context).apply {
            setKey("pref_key_override_enable_usnat_consent")
            setTitle("Override enable USNat consent")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override enable USNat consent")
            setEntries(ConsentOverride.entries.map { it.displayName }.toTypedArray())
            // Values are the enum ordinals as strings ("0", "1", "2"), so reordering
            // ConsentOverride would change what already-stored values mean.
            setEntryValues(ConsentOverride.entries.map { it.ordinal.toString() }.toTypedArray())
            // Stores "0", NO_OVERRIDE, by default, which makes the companion properties defer to
            // the loaded config.
            setDefaultValue(ConsentOverride.NO_OVERRIDE.ordinal.toString())
            setIconSpaceReserved(false)
        })

        category.addPreference(ListPreference(context).apply {
            setKey("pref_key_override_enable_gdpr_consent")
            setTitle("Override enable GDPR consent")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override enable GDPR consent")
            setEntries(ConsentOverride.entries.map { it.displayName }.toTypedArray())
            setEntryValues(ConsentOverride.entries.map { it.ordinal.toString() }.toTypedArray())
            setDefaultValue(ConsentOverride.NO_OVERRIDE.ordinal.toString())
            setIconSpaceReserved(false)
        })

        // Persisted under the key that isStagingConsentEnabled reads, defaulting to false.
        category.addPreference(CheckBoxPreference(context).apply {
            setKey("pref_key_use_consent_staging_environment")
            setTitle("Use Staging Environment")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        })

        category.addPreference(Preference(context).apply {
            setTitle("Clear all consent data")
            setOnPreferenceClickListener {
                onClearConsentClick(context, it)
            }
            setIconSpaceReserved(false)
        })
    }

    /**
     * Cancelling the job first stops any pending issue lookup before the fragment is torn down.
     */
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * The ordinal of each constant is the value persisted by the consent ListPreferences. Its
         * displayName is the label shown in the list.
         */
        private enum class ConsentOverride(val displayName: String) {
            NO_OVERRIDE("(No override)"),
            FORCE_ENABLE("Force enable"),
            FORCE_DISABLE("Force disable")
        }

        /**
         * Returns false when the checkbox has never been saved.
         */
        val isStagingConsentEnabled
            get() = AppPreferences.settingsPrefs.getBoolean("pref_key_use_consent_staging_environment", false)
        /**
         * A missing value becomes "0", which is NO_OVERRIDE. For example, stored "1" gives true,
         * stored "2" gives false, and "0" returns the inverse of the config's disableConsentGDPR
         * flag. Any value that is not an integer makes toInt throw.
         */
        val isGdprConsentEnabled
            get() = when ((AppPreferences.settingsPrefs.getString("pref_key_override_enable_gdpr_consent", null) ?: "0").toInt()) {
                ConsentOverride.FORCE_ENABLE.ordinal -> true
                ConsentOverride.FORCE_DISABLE.ordinal -> false
                else -> !ConfigLoader.getConfig().disableConsentGDPR
            }
        /**
         * Decoded the same way as the GDPR override, but the fallback is the inverse of the
         * config's disableConsentCCPA flag.
         */
        val isUsnatConsentEnabled get() = when ((AppPreferences.settingsPrefs.getString("pref_key_override_enable_usnat_consent", null) ?: "0").toInt()) {
            ConsentOverride.FORCE_ENABLE.ordinal -> true
            ConsentOverride.FORCE_DISABLE.ordinal -> false
            else -> !ConfigLoader.getConfig().disableConsentCCPA
        }
        @JvmName("gdprConsentEnabled") fun isGdprConsentEnabled() = isGdprConsentEnabled
        @JvmName("usnatConsentEnabled") fun isUsnatConsentEnabled() = isUsnatConsentEnabled
        @JvmName("stagingConsentEnabled") fun isStagingConsentEnabled() = isStagingConsentEnabled
        /**
         * Reads the switch from the Server category, defaulting to false.
         */
        val isServerTracingForced
            get() = AppPreferences.settingsPrefs.getBoolean("force_enable_server_tracing", false)

        /**
         * Returns true so the click counts as handled. The summary update happens later, in the
         * picker's callback.
         */
        private fun onForceTemplateClick(
            context: Context,
            forceTemplatePref: Preference,
            preference: Preference
        ): Boolean {
            SectionPageLayouter.showTemplatePicker(context) {
                onTemplateSelected(forceTemplatePref, it)
            }
            return true
        }

        /**
         * The summary is set to the string the picker returned.
         */
        private fun onTemplateSelected(
            forceTemplatePref: Preference,
            it: String
        ) {
            forceTemplatePref.setSummary(it)
        }

        /**
         * Compares the pending value with the one still stored, and offers a restart only on a
         * real change. It always returns true, so the new value is always saved.
         */
        private fun onAppModeChanged(
            context: Context,
            preference: Preference,
            newValue: Any?
        ): Boolean {
            if (newValue != AppPreferences.settingsPrefs.getString("pref_app_mode_override", null)) {
                AppRestarter.showRestartDialog(context, "Application Mode Changed")
            }
            return true // Allow preference to change
        }

        /**
         * Never returns normally. The uncaught exception ends the process.
         */
        private fun onTestCrashClick(preference: Preference): Boolean {
            throw RuntimeException("Test crash")
        }

        /**
         * Offers a restart on every toggle without looking at the new value, and always accepts
         * the change.
         */
        private fun onLocalTopicsChanged(
            context: Context,
            preference: Preference,
            newValue: Any?
        ): Boolean {

            AppRestarter.showRestartDialog(context, "Should show local topics dialog changed")
            return true
        }

        /**
         * Prefills the dialog with the last saved issue number, or an empty string if none was
         * saved. "Open" and "Open in HomeCarousel" both pass the trimmed text to openJiraSection,
         * and differ only in the carousel flag.
         */
        private fun showJiraDialog(
            context: Context,
            fragment: ToolsFragment,
            preference: Preference
        ): Boolean {
            val oldJiraNumber: String? =
                AppPreferences.settingsPrefs.getString("pref_default_jira_number", "")
            val view = View.inflate(context, R.layout.dialog_edit_text, null)
            val input: EditText = view.findViewById(R.id.dialog_edit_text_input)
            // Restricts the soft keyboard to digits. Trimming before use still matters, because
            // pasted text can carry spaces.
            input.inputType = InputType.TYPE_CLASS_NUMBER
            input.setText(oldJiraNumber)

            val dialog = MaterialAlertDialogBuilder(context)
                .setTitleText("Enter Jira number")
                .setView(view)
                .setPositiveButton("Open") { _: DialogInterface?, _: Int ->
                    fragment.openJiraSection(input.text.toString().trim(), false)
                }
                .setNeutralButton("Open in HomeCarousel") { _: DialogInterface?, _: Int ->
                    fragment.openJiraSection(input.text.toString().trim(), true)
                }
                .setNegativeButton(R.string.cancel_button, null)
                .create()

            // The soft input mode must be set before show() so the keyboard opens together with
            // the dialog.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialog.show()
            // Focus and selection come after show(), so typing replaces the prefilled number
            // instead of appending to it.
            input.requestFocus()
            input.selectAll()

            return true
        }

        /**
         * Captures the locale before the dialog opens, so the callback can tell whether the choice
         * actually changed it.
         */
        private fun onLocaleClick(
            context: Context,
            localeOverridePref: Preference,
            preference: Preference
        ): Boolean {
            val oldLocale: String? = LocaleOverrideManager.getCurrentLocale()
            LocaleOverrideManager.showLocaleDialog(context
            ) { onLocaleChangedCallback(localeOverridePref, oldLocale, context) }
            return true
        }

        /**
         * Always refreshes the summary, but offers a restart only when the current locale differs
         * from the captured one.
         */
        private fun onLocaleChangedCallback(
            localeOverridePref: Preference,
            oldLocale: String?,
            context: Context
        ) {
            localeOverridePref.setSummary(currentLocaleName())
            if (LocaleOverrideManager.getCurrentLocale() != oldLocale) {
                AppRestarter.showRestartDialog(context, "Locale changed")
            }
        }

        /**
         * Returns the override when one is set. Otherwise it returns the system locale with a
         * "(following system locale)" suffix, for example "en_US (following system locale)" if the
         * system reports "en_US".
         */
        private fun currentLocaleName(): String? {
            val localeOverride: String? = LocaleOverrideManager.currentLocaleOverride
            return localeOverride ?: (LocaleOverrideManager.getSystemLocale() + " (following system locale)")
        }

        /**
         * Posts an addedPost notification for the current user, with actor and magazine details.
         * Like every mock below, it returns true to mark the click handled.
         */
        private fun mockAddedPostNotification(
            context: Context,
            preference: Preference
        ): Boolean {
            NotificationHandler.showNotification(context, NotificationMessage().apply {
                // Uses the signed-in user's uid, read from FlipboardManager at click time.
                uid = FlipboardManager.getInstance().getUser().uid
                alert = "Somebody flipped a story into Some Magazine: Story Title"
                group = NotificationMessage.Group().apply {
                    type = "addedPost"
                    actor = NotificationMessage.Group.Actor().apply {
                        uid = 0L
                        name = "Somebody"
                        image = "https://cdn.example/uploads/avatar/avatar.jpeg"
                    }
                    magazine = NotificationMessage.Group.Magazine().apply {
                        magazineId = "fakeMagazineId:m:0"
                        magazineText = "Some Magazine"
                    }
                }
                usage_event_type = "fl.soc.addedpost";
            })
            return true
        }

        /**
         * Same shape as the addedPost mock, but adds an actionURL that opens the conversations
         * tab, and uses the commentedYourPost type.
         */
        private fun mockCommentedYourPostNotification(
            context: Context,
            preference: Preference
        ): Boolean {
            NotificationHandler.showNotification(context, NotificationMessage().apply {
                uid = FlipboardManager.getInstance().getUser().uid
                alert = "Somebody commented on your flip in Some Magazine"
                actionURL = "flipboard://showNotifications?tab=conversations"
                group = NotificationMessage.Group().apply {
                    type = "commentedYourPost"
                    actor = NotificationMessage.Group.Actor().apply {
                        uid = 0L
                        name = "Somebody"
                        image = "https://cdn.example/uploads/avatar/avatar.jpeg"
                    }
                    magazine = NotificationMessage.Group.Magazine().apply {
                        magazineId = "fakeMagazineId:m:0"
                        magazineText = "Some Magazine"
                    }
                }
                usage_event_type = "fl.soc.commentedyourpost";
            })
            return true
        }

        /**
         * Identical to the commentedYourPost mock except for the alert text, the group type and
         * the usage event type.
         */
        private fun mockCommentedPostYouCommentedNotification(
            context: Context,
            preference: Preference
        ): Boolean {
            NotificationHandler.showNotification(context, NotificationMessage().apply {
                uid = FlipboardManager.getInstance().getUser().uid
                alert = "Somebody also commented on your flip in Some Magazine"
                actionURL = "flipboard://showNotifications?tab=conversations"
                group = NotificationMessage.Group().apply {
                    type = "commentedPostYouCommented"
                    actor = NotificationMessage.Group.Actor().apply {
                        uid = 0L
                        name = "Somebody"
                        image = "https://cdn.example/uploads/avatar/avatar.jpeg"
                    }
                    magazine = NotificationMessage.Group.Magazine().apply {
                        magazineId = "fakeMagazineId:m:0"
                        magazineText = "Some Magazine"
                    }
                }
                usage_event_type = "fl.soc.commentedpostyoucommented";
            })
            return true
        }

        /**
         * Unlike the other mocks, this one sets no group. It carries a title, a small image and a
         * section actionURL instead, and it reuses the addedpost usage event type.
         */
        private fun mockStoryNotification(
            context: Context,
            preference: Preference
        ): Boolean {
            NotificationHandler.showNotification(context, NotificationMessage().apply {
                uid = FlipboardManager.getInstance().getUser().uid
                title = "Ukraine Crisis"
                alert = "Russia's currency fell about 30% as its economy is pummeled by Western sanctions and some Russians lined up at banks to withdraw money."
                smallImage = "https://images.example/_small.jpeg"
                actionURL =
                    "flipboard://showSection/resolve%2Fflipboard%2Furl%252Fhttps%253A%252F%252Fapnews.com%252Farticle%252Frussia-ukraine-business-europe-japan-9fbeb1c66c523f4018abb8ebc6580839?back=flipboard%2Fcurator%252Fmagazine%252FexampleCuratorId%253Am%253A0"
                usage_event_type = "fl.soc.addedpost";
            })
            return true
        }

        /**
         * The group has an actor but no magazine, unlike the addedPost and comment mocks.
         */
        private fun mockActivitypubMentionNotification(
            context: Context,
            preference: Preference
        ): Boolean {
            NotificationHandler.showNotification(context, NotificationMessage().apply {
                uid = FlipboardManager.getInstance().getUser().uid
                alert = "Somebody mentioned you in a post"
                actionURL = "flipboard://showNotifications?tab=conversations"
                group = NotificationMessage.Group().apply {
                    type = "activitypubMention"
                    actor = NotificationMessage.Group.Actor().apply {
                        uid = 0L
                        name = "Somebody"
                        image = "https://cdn.example/uploads/avatar/avatar.jpeg"
                    }
                }
                usage_event_type = "fl.soc.activitypubmention";
            })
            return true
        }

        /**
         * The group carries both an actor and a magazine. The alert names a different magazine
         * from magazineText.
         */
        private fun mockActivitypubDirectReplyNotification(
            context: Context,
            preference: Preference
        ): Boolean {
            NotificationHandler.showNotification(context, NotificationMessage().apply {
                uid = FlipboardManager.getInstance().getUser().uid
                alert = "Someone replied to your story in \"Test Magazine.\""
                actionURL = "flipboard://showNotifications?tab=conversations"
                group = NotificationMessage.Group().apply {
                    type = "activitypubDirectReply"
                    actor = NotificationMessage.Group.Actor().apply {
                        uid = 0L
                        name = "Somebody"
                        image = "https://cdn.example/uploads/avatar/avatar.jpeg"
                    }
                    magazine = NotificationMessage.Group.Magazine().apply {
                        magazineId = "fakeMagazineId:m:0"
                        magazineText = "Some Magazine"
                    }
                }
                usage_event_type = "fl.soc.activitypubdirectreply";
            })
            return true
        }

        /**
         * Like the mention mock, the group has an actor and no magazine.
         */
        private fun mockActivitypubThreadReplyNotification(
            context: Context,
            preference: Preference
        ): Boolean {
            NotificationHandler.showNotification(context, NotificationMessage().apply {
                uid = FlipboardManager.getInstance().getUser().uid
                alert = "Somebody replied in a thread to your story"
                actionURL = "flipboard://showNotifications?tab=conversations"
                group = NotificationMessage.Group().apply {
                    type = "activitypubThreadReply"
                    actor = NotificationMessage.Group.Actor().apply {
                        uid = 0L
                        name = "Somebody"
                        image = "https://cdn.example/uploads/avatar/avatar.jpeg"
                    }
                }
                usage_event_type = "fl.soc.activitypubthreadreply";
            })
            return true
        }

        /**
         * The callback runs after the override dialog finishes, refreshing the summary and
         * offering a restart.
         */
        private fun onFlapBaseUrlClick(
            context: Context,
            currentWebServerURLPref: Preference,
            preference: Preference
        ): Boolean {
            FlapBaseUrlSettings.showOverrideDialog(context) {
                updateFlapBaseUrlSummary(currentWebServerURLPref, context)
            }
            return true
        }

        /**
         * Re-reads the base URL so the summary shows whatever the dialog stored.
         */
        private fun updateFlapBaseUrlSummary(
            currentWebServerURLPref: Preference,
            context: Context
        ) {
            currentWebServerURLPref.setSummary(FlapBaseUrlSettings.getBaseUrl())
            AppRestarter.showRestartDialog(context, "Flap base URL changed")
        }

        /**
         * Starts GenericFragmentActivity through the fragment so the launch uses the fragment's
         * own startActivity.
         */
        private fun onRequestLogsClick(fragment: ToolsFragment, context: Context, preference: Preference): Boolean {
            fragment.startActivity(GenericFragmentActivity.createIntent(context, "Request Logs", 3, "settings"))
            return true
        }

        /**
         * Clears consent data first, then offers a restart, so the app comes back up with nothing
         * stored.
         */
        private fun onClearConsentClick(context: Context, preference: Preference): Boolean {
            ConsentManager.clearAllConsentData(context)
            AppRestarter.showRestartDialog(context, "Consent data cleared")
            return true
        }
    }

    /**
     * Suspends until the toast is shown on the main thread. A null message, such as an exception
     * without one, shows nothing.
     */
    private suspend fun showToastOnMainThread(message: String?) {
        withContext(Dispatchers.Main) {
            if (message != null) {
                val context = requireContext()
                ViewUtils.showToast(context, message)
            }
        }
    }

    /**
     * Shows a blocking loading dialog and saves the number so the dialog is prefilled next time.
     * It then looks up the issue off the main thread. Every path ends by dismissing the loading
     * dialog, either here or inside tryOpenDebugSectionWithJsonUrl.
     */
    private fun openJiraSection(jiraNumberInput: String, isInHomeCarousel: Boolean) {
        val loadingDialog = LoadingDialog(requireActivity(), "Just wait ⏳")
        loadingDialog.show()
        val prefs = AppPreferences.settingsPrefs
        val prefsEditor = prefs.edit()
        prefsEditor.putString("pref_default_jira_number", jiraNumberInput)
        // apply() writes asynchronously, so the lookup below does not wait for the save.
        prefsEditor.apply()

        // Runs in the fragment's scope, so cancelling job in onDestroy also cancels this lookup.
        scope.launch(Dispatchers.IO) {
            try {
                val jiraClient = FlipboardManager.getInstance().jiraClient.getApi()
                val issue = jiraClient.getIssue(jiraNumberInput)
                // Picks the first attachment whose filename is exactly "selectedSection.json". It
                // is null when there are no attachments or when none match.
                val selectedSectionJsonUrl =
                    issue.fields.attachments?.firstOrNull {
                        "selectedSection.json" ==
                                it.filename
                    }?.jsonUrl
                if (selectedSectionJsonUrl != null) {
                    // On this path the callee owns dismissing the loading dialog.
                    tryOpenDebugSectionWithJsonUrl(
                        selectedSectionJsonUrl,
                        jiraNumberInput, loadingDialog, isInHomeCarousel
                    )
                } else {
                    showToastOnMainThread("Error retrieving selected section from given issue")
                    loadingDialog.dismiss()
                }
            } catch (ex: Throwable) {
                showToastOnMainThread(ex.message)
                loadingDialog.dismiss()
            }
        }
    }

    /**
     * Fetches the section data from the attachment URL and opens it as a synthetic section. It
     * dismisses the dialog on success and on failure.
     */
    private suspend fun tryOpenDebugSectionWithJsonUrl(
        selectedSectionJsonUrl: String,
        jiraNumberInput: String,
        dialog: Dialog,
        isInHomeCarousel: Boolean
    ) {
        try {
            val jiraClient = FlipboardManager.getInstance().jiraClient.getApi()
            val data = jiraClient.fetchSelectedSection(selectedSectionJsonUrl)

            // The section id embeds the issue number. Input "1234", for example, gives
            // "flipboard/synthetic/debug_section_1234". A missing title gets a fixed fallback
            // string.
            val sidebarGroup = SectionLauncher.fromSidebar(
                "flipboard/synthetic/debug_section_$jiraNumberInput",
                data.tocSection.feedType,
                data.tocSection.title ?: "This section didn't have a title",
                data.sidebar,
                data.items
            )
            // The trailing lambda adds a "mock_home_carousel" extra carrying the flag chosen by
            // the dialog button.
            sidebarGroup.open(
                requireContext(),
                "internalToolsFragment", null, null
            ) { putExtra("mock_home_carousel", isInHomeCarousel) }
            dialog.dismiss()
        } catch (ex: Throwable) {
            showToastOnMainThread(ex.message)
            dialog.dismiss()
        }
    }

}
