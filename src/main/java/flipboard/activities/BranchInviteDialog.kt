/*
 * Shows a dialog offering to follow the topic and the inviting user from a Branch referral, and
 * reports the result as user_comm usage events. showBranchInviteDialog reads the referral
 * parameters and lists only the sections the user does not already follow, all pre-checked. Three
 * flags shared by the dialog's listeners carry the choice from the follow button to the dismiss
 * listener. That listener calls reportBranchFollow, which follows the chosen sections and submits
 * the exit event. The class also holds the per-section maps and flags that SectionSettings asks
 * for.
 */
package flipboard.activities

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import ads2.SectionSettings
import dialogs.setDialogTitle

import app.feed.BranchDeepLinkProperties

import com.flipboard.branch.BranchProvider

import flipboard.core.R
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.UserCommsType
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger

import com.google.android.material.dialog.MaterialAlertDialogBuilder

class BranchInviteDialog(
        private val branchProvider: BranchProvider,
        private val flipboardManager: FlipboardManager) : ReaderStateViewModel(), SectionSettings {
    override var isEnabled: Boolean = false
    override val sectionNames = mutableMapOf<Section, String>()
    override val sectionFlags = mutableMapOf<Section, Boolean>()
    private val sectionStates = mutableMapOf<Section, SectionViewUsageTracker>()
    /**
     * Returns the backing sectionStates map itself, so a write through either name changes the
     * same map.
     */
    override val sectionViews: MutableMap<Section, SectionViewUsageTracker>
        get() = sectionStates
    override var selectedSectionId = "unknown"

    /** Where the section screen was opened from, for its usage events. */
    var navFrom: String = "unknown"

    /** Sets where the section screen was opened from. */
    fun setSource(source: String) { navFrom = source }

    /** Set once the preselected item was opened, so it opens only once. */
    var hasOpenedItem = false

    /**
     * Builds one exit event with success 1 or 0. Only when the follow button was pressed does it
     * follow each chosen section and set num_items to how many were followed; listOfNotNull drops
     * the unchosen ones, so choosing only the topic gives 1.
     */
    private fun reportBranchFollow(
            properties: BranchDeepLinkProperties,
            positiveButtonClicked: Boolean,
            followTopic: Boolean,
            followUser: Boolean
    ) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                .set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
                .set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
                .set(UsageEvent.CommonEventData.success, if (positiveButtonClicked) 1 else 0)
                .also { event ->
                    if (positiveButtonClicked) {
                        val numItems = listOfNotNull(
                                if (followTopic && positiveButtonClicked) {
                                    flipboardManager.user.getSectionById(properties.remoteId).also {
                                        // Tags the topic section with the inviting user's id
                                        // before following it.
                                        it.meta.setFromUserId(properties.userFromId)
                                        flipboardManager.user.follow(it, true, true, "branch_deep_link", null, null)
                                    }
                                } else null,
                                if (followUser) {
                                    flipboardManager.user.getSectionById(properties.userFromSectionId).also {
                                        // Marks the user's own section as reached through an
                                        // invite before following it.
                                        it.meta.setFromInvite(true)
                                        flipboardManager.user.follow(it, true, true, "branch_deep_link", null, null)
                                    }
                                } else null
                        )
                        event.set(UsageEvent.CommonEventData.num_items, numItems.size)
                    }
                    // Submitted in every case, including "not now" or cancel, where success is 0
                    // and num_items is not set.
                    event.submit()
                }
    }

    /**
     * Returns before showing anything or sending any event when the provider has no referring
     * parameters.
     */
    fun showBranchInviteDialog(context: Context) {
        val params = branchProvider.getReferringParams(context) ?: return
        // This "#"-prefixed string is both the list label and the map key that the follow button
        // reads back.
        val topicTitle = "#" + params.sectionTitle
        val userName = params.userName

        // Check which sections the user does NOT already follow
        val followableSections = mutableMapOf<String, Boolean>()
        val followableTopic = flipboardManager.user.getSectionById(params.remoteId)
        val followableUser = flipboardManager.user.getSectionById(params.userFromSectionId)
        // Topic and user both unfollowed gives two entries and the plural title; topic only gives
        // the singular title with the topic; user only gives the singular title with the name;
        // both followed logs and returns with no dialog.
        val titleFormat = when {
            !followableTopic.isFollowing -> {
                // the topic is followable
                followableSections[topicTitle] = true
                if (!followableUser.isFollowing) {
                    followableSections[userName] = true
                    // Only the first space-separated word of the user's name goes into the plural
                    // title.
                    context.getString(R.string.branch_invite_dialog_title_multiple)
                            .format(topicTitle, userName.split(" ").first())
                } else {
                    context.getString(R.string.branch_invite_dialog_title_singular).format(topicTitle)
                }
            }
            !followableUser.isFollowing -> {
                // Only the user is followable
                followableSections[userName] = true
                context.getString(R.string.branch_invite_dialog_title_singular).format(userName)
            }
            else -> {
                // Both sections are already followed
                Logger.instance.main().log("Tried to show a branch dialog when the user already followed both sections")
                return
            }
        }

        val titles = followableSections.keys.toTypedArray()
        // Every stored value is true, so each item starts checked.
        val initialFollowValues = followableSections.values.toBooleanArray()

        // Captured by the listeners below; the button listener runs before the dialog dismisses,
        // so the dismiss listener sees its values. Cancel or "not now" leave all three false.
        var positiveButtonClicked = false
        var followTopic = false
        var followUser = false
        // Each check change updates the map, and the follow button is disabled whenever no item is
        // checked.
        MaterialAlertDialogBuilder(context)
                .setDialogTitle(titleFormat)
                .setMultiChoiceItems(titles, initialFollowValues) { dialog, which, checked ->
                    followableSections[titles[which].toString()] = checked
                    // We need to validate that the buttons should be clickable
                    (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = followableSections.values.any { it }
                }
                .setPositiveButton(R.string.social_button_follow) { _, _ ->
                    positiveButtonClicked = true
                    // A key that is missing because that section was already followed reads as
                    // false.
                    followTopic = followableSections[topicTitle] ?: false
                    followUser = followableSections[userName] ?: false
                }
                .setOnDismissListener {
                    // Runs however the dialog closes, so one exit event follows the enter event
                    // sent below.
                    reportBranchFollow(
                            properties = params,
                            positiveButtonClicked = positiveButtonClicked,
                            followTopic = followTopic,
                            followUser = followUser)
                }
                .setNegativeButton(R.string.not_now_button, null)
                .show()

        // Send an enter user comm event to analytics as we show the user the dialog
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                .set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
                .set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
                .submit()
    }
}
