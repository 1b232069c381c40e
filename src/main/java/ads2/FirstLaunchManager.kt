/*
 * Runs first-time setup of a user's home content. startFirstLaunch checks the network, shows
 * progress and marks the user as fresh. A scheduled task then merges the picked topics with config
 * default sections, subscribes them in order, and refreshes the cover stories plus the first two
 * sections. FirstLaunchObserver watches the refreshes: a finished section with content opens the
 * tiles page and runs one-time cleanup, while one without content shows a failure dialog at most
 * once. The two flags on the object are shared state that keeps the tracking and cleanup from
 * repeating.
 */
package ads2

import android.content.DialogInterface
import android.content.Intent
import androidx.core.content.edit
import auth.AuthManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import dialogs.setDialogTitle
import dialogs.setMessageText
import dialogs.setNeutralButtonText
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.home.TabletTocActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import dialogs.DialogBuilder as AlertDialogFragment
import text.ResultObserver

object FirstLaunchManager {
    /**
     * Only the completion path writes this, and it sets it to false there. While it is true at
     * completion, the tracking and cleanup block is skipped.
     */
    var firstLaunchInProgress: Boolean = false

    @JvmStatic
    var firstLaunchFinished: Boolean = false

    private fun applySelectedCategories(activity: FlipboardActivity, configFirstLaunch: ConfigFirstLaunch?, selectedCategories: Set<FirstRunSection>) {
        firstLaunchFinished = false
        val allSelected = ArrayList<FirstRunSection>(selectedCategories)
        // Tablets, or configs without a topic-picker list, use DefaultSections, or an empty list
        // when the config is null. Otherwise the topic-picker defaults are used.
        val defaultSections = if (FlipboardManager.getInstance3().isTablet || configFirstLaunch?.TopicPickerDefaultSections == null) configFirstLaunch?.DefaultSections
            ?: emptyList() else configFirstLaunch.TopicPickerDefaultSections
        // Defaults backed by a config service are inserted from position 2 onward, clamped to the
        // list size, and the rest are appended. Example: picks [A,B,C] with defaults [S1 service,
        // D, S2 service] give [A,B,S1,C], then [A,B,S1,C,D], then [A,B,S1,S2,C,D].
        var offset = 2
        for (section in defaultSections) {
            if (FlipboardManager.getInstance3().hasConfigService(section.remoteid)) {
                allSelected.add(offset.coerceAtMost(allSelected.size), section)
                offset++
            } else {
                allSelected.add(section)
            }
        }
        // Sections that have a config service are dropped here, so only the remaining ones become
        // new Section objects.
        val filteredSelected = allSelected.filter { !FlipboardManager.getInstance3().hasConfigService(it.remoteid) }
        // Add the sections to the user in correct order.
        val sectionsToAdd = filteredSelected.map { Section(it, it.title) }
        // index == size - 1 is true only for the last section, so that argument is true exactly
        // once per batch.
        sectionsToAdd.forEachIndexed { index, section ->
            FlipboardManager.getInstance3().user.addAndSubscribeSection(section, true, index == sectionsToAdd.size - 1, "firstlaunch", null, null)
        }
        // This passes the user's whole section list, not only the sections just added.
        subscribeSections(activity, FlipboardManager.getInstance3().user.sections)
    }

    /**
     * Each section is marked and saved before the refresh. The refresh covers the cover stories
     * plus at most the first two sections, and it passes the IDs of every section. An empty list
     * refreshes only the cover stories.
     */
    private fun subscribeSections(activity: FlipboardActivity, selectedSections: List<Section>) {
        for (section in selectedSections) {
            section.markForFirstLaunch(true)
        }
        FlipboardManager.getInstance3().user.saveSections()
        FeedUpdater.refreshSections(
            listOf(FlipboardManager.getInstance3().user.getCoverStories()) +
                    selectedSections.take(2.coerceAtLeast(0)),
            true,
            false,
            -1,
            selectedSections.map { it.getSectionId() },
            emptyMap(),
            FirstLaunchObserver(activity)
        )
    }

    /**
     * A newly created account marks the user as fresh; a sign-in to an existing account does not.
     */
    @JvmStatic
    fun recordSignIn(isExistingUser: Boolean) {
        // A new account stores true and an existing one stores false. OnboardingState reads the
        // missing key as fresh.
        SettingsPreferences.getSettingsPrefs().edit {
            putBoolean("fresh_user", !isExistingUser)
        }
    }

    @JvmStatic
    fun startFirstLaunch(flipboardActivity: FlipboardActivity) {
        // When offline, only an error dialog appears: no progress is shown, no preference is
        // written and no work is scheduled.
        if (!FlipboardManager.getInstance3().networkManager.isConnected()) {
            val alertDialog = AlertDialogFragment()
            alertDialog.setTitle(R.string.first_launch_failed_title)
            alertDialog.setMessage(flipboardActivity.getString(R.string.fl_account_login_failed_offline_message))
            alertDialog.setPositiveButton(R.string.ok_button)
            alertDialog.show(flipboardActivity.supportFragmentManager, "error")
            return
        }

        // Progress is shown and fresh_user is forced to true before the work is queued, regardless
        // of any earlier recordSignIn value.
        flipboardActivity.createProgressBuilder().setMessage(R.string.building_your_flipboard).show()
        SettingsPreferences.getSettingsPrefs().edit {
            putBoolean("fresh_user", true)
        }

        // The category work runs through scheduleFunction, and the observer hops back with
        // runFunctionOnMainThread for every UI step.
        FlipboardManager.getInstance3().scheduleFunction {
            applySelectedCategories(flipboardActivity, AuthManager.getFirstLaunchConfig(), FlipboardManager.getInstance3().firstRunSections)
        }
    }

    /**
     * Relies on the sectionsLoaded and retryShown fields: once content has loaded, later
     * notifications to this observer are ignored. After a failure dialog, only a success can act
     * again.
     */
    private class FirstLaunchObserver(private val activity: FlipboardActivity) : ResultObserver<Section, Section.UpdateField, Any> {
        private var exception: Exception? = null
        private var sectionsLoaded: Boolean = false
        private var retryShown: Boolean = false

        override fun onUpdate(observable: Section, msg: Section.UpdateField, arg: Any?) {
            when (msg) {
                // Only the first exception is kept. The arg is assumed to be an Exception.
                Section.UpdateField.EXCEPTION -> if (exception == null) {
                    exception = arg as Exception
                }
                Section.UpdateField.IN_PROGRESS -> {
                    // A true value means the update started, so it is ignored. A false value means
                    // it finished, and the observer then detaches from that section so it handles
                    // each completion once.
                    if (arg as Boolean) {
                        return
                    }
                    observable.removeObserver(this)
                    if (!sectionsLoaded) {
                        // Success is judged only by whether the finished section has content. The
                        // stored exception is not consulted.
                        sectionsLoaded = observable.hasContent()
                        if (!retryShown || sectionsLoaded) {
                            if (sectionsLoaded) {
                                FlipboardManager.getInstance3().runFunctionOnMainThread {
                                    FlipboardManager.getInstance3().markFirstLaunchDone()
                                    // open the tiles page
                                    val intent = TabletTocActivity.buildIntent(activity, "firstlaunch", TabletTocActivity.TocAction.OPEN_TILES_PAGE)
                                    // NEW_TASK plus CLEAR_TASK makes the tiles page the root of a
                                    // fresh task. The current activity is finished as well.
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    activity.finish()
                                    activity.startActivity(intent)

                                    if (!firstLaunchInProgress) {
                                        if (!firstLaunchFinished) {
                                            firstLaunchFinished = true
                                            SignInManager.trackFirstLaunch("firstlaunch")
                                            FlipboardManager.getInstance3().setHasPendingChanges(false)
                                            FlipboardManager.getInstance3().firstRunSections.clear()
                                            // clear the pending Play Store FlipIt redirect
                                            SettingsPreferences.getSettingsPrefs().edit { remove("key_playstore_flipit_redirect") }
                                        }
                                    }
                                    // This runs after every success, whether or not the tracking
                                    // block ran.
                                    firstLaunchInProgress = false
                                }
                            } else {
                                // retryShown is set before the dialog is posted, so a second empty
                                // section does not queue another dialog.
                                retryShown = true
                                FlipboardManager.getInstance3().runFunctionOnMainThread {
                                    val builder = AlertDialogBuilder(activity)
                                    builder.setDialogTitle(R.string.first_launch_failed_title)
                                    builder.setMessageText(R.string.please_try_again_later)
                                    builder.setPositiveButton(R.string.ok_button, null)
                                    // The neutral button opens the help screen for the current
                                    // activity.
                                    builder.setNeutralButtonText(R.string.help_button) { dialog: DialogInterface?, which: Int -> HelpshiftSupport.openHelp(activity) }
                                    activity.showBuilderDialog(builder)
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }
}
