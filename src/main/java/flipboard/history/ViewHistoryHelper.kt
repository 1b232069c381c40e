/*
 * Records viewed items and shows the education tooltips about them, sharing state through flags in
 * the settings preferences. Viewing an item inserts an entity on a coroutine and sets the
 * has-items flag. Clearing asks for confirmation, then wipes the database through a scheduled task
 * and resets that flag. The edu tooltips appear only while history has items and the seen flags
 * are unset. Config decides whether they appear as a local popover or through UserCommsManager,
 * and their callbacks set or remove those flags. Small helpers also build the history section and
 * pick an id and a link string from a valid item.
 */
package flipboard.history

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.core.content.edit
import com.flipboard.data.models.ValidSectionLink
import app.feed.AbstractVideoItem
import app.feed.AuthorInfo
import app.feed.ValidItem
import app.feed.GalleryItem
import app.feed.SectionItem
import ads2.UserCommsManager
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.ItemType
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import extensions.getColorCompat

object ViewHistoryHelper {

    private fun markHomeEduSeen() {
        SettingsPreferences.settingsPrefs.edit {
            putBoolean("view_history_home_edu_seen", true)
        }
    }

    private fun markEduSeen() {
        SettingsPreferences.settingsPrefs.edit {
            putBoolean("view_history_edu_seen", true)
        }
    }

    /**
     * The caller's callback runs at once in the click handler. The table wipe is handed to
     * FlipboardManager.scheduleFunction instead of running inline, and the confirm event is logged
     * after both.
     */
    private fun onClearConfirmed(
            onClearCallback: () -> Unit,
            viewHistoryDatabase: ViewHistoryDatabase,
            dialog: DialogInterface,
            which: Int) {
        onClearCallback()
        FlipboardManager.instance.scheduleFunction {
            clearViewHistoryItems(viewHistoryDatabase)
        }
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                .apply {
                    set(CommonEventData.type, EventDataType.clear_view_history_confirmed)
                    set(CommonEventData.nav_from, "layout_nav_bar")
                }
                .submit()
    }

    /**
     * Resetting view_history_has_items makes shouldShowEdu false until a later insert sets it
     * again.
     */
    private fun clearViewHistoryItems(viewHistoryDatabase: ViewHistoryDatabase) {
        viewHistoryDatabase.clearAllTables()
        SettingsPreferences.settingsPrefs.edit {
            putBoolean("view_history_has_items", false)
        }
    }


    /** Records [item] as the latest one viewed. */
    fun updateLastViewed(item: FeedItem) = createAndInsertViewHistoryItem(item)

    /**
     * Conversion and the insert run in GlobalScope, so the caller returns at once. When
     * fromFeedItem yields null, nothing is stored and the has-items flag is left unchanged.
     * Otherwise the flag is set after each insert, even if it is already true.
     */
    @JvmStatic
    fun createAndInsertViewHistoryItem(item: FeedItem) {
        GlobalScope.launch {
            ViewHistoryEntity.fromFeedItem(item)?.let {
                val viewHistoryDao = ViewHistoryDatabase.getDatabase().viewHistoryDao()
                viewHistoryDao.insertEntry(it)
                SettingsPreferences.settingsPrefs.edit {
                    putBoolean("view_history_has_items", true)
                }
            }
        }
    }

    /**
     * Needs the general edu conditions plus its own unset flag, so it is shown only while neither
     * seen flag is set.
     */
    private fun shouldShowHomeEdu(): Boolean {
        return shouldShowEdu() && !SettingsPreferences.settingsPrefs.getBoolean("view_history_home_edu_seen", false)
    }

    /**
     * Both reads default to false, so the edu shows only after at least one item was recorded and
     * before it was marked seen.
     */
    private fun shouldShowEdu(): Boolean {
        return !SettingsPreferences.settingsPrefs.getBoolean("view_history_edu_seen", false)
                && SettingsPreferences.settingsPrefs.getBoolean("view_history_has_items", false)
    }

    /**
     * Logs the clear tap before asking. Cancel has a null listener and only dismisses the dialog,
     * so only the positive button reaches onClearConfirmed.
     */
    fun clearHistory(context: Context, viewHistoryDatabase: ViewHistoryDatabase, onClearCallback: () -> Unit) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                .apply {
                    set(CommonEventData.type, EventDataType.clear_view_history)
                    set(CommonEventData.nav_from, "layout_nav_bar")
                }
                .submit()
        AlertDialogBuilder(context)
                .setTitle(R.string.clear_history_confirm_title)
                .setMessage(R.string.clear_history_confirm_message)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.compose_settings_clear_msg) { dialog, which ->
                    onClearConfirmed(onClearCallback, viewHistoryDatabase, dialog, which)
                }
                .show()
    }

    /**
     * One ref is shared by the popup and its exit callback so that the exit event can report time
     * spent. post runs the popup from the view's message queue.
     */
    private fun showTooltip(anchorView: View, textRes: Int, itemType: ItemType) {
        val startTime = Ref.ObjectRef<Long?>()
        val context = anchorView.context
        anchorView.post { showTooltipPopup(context, anchorView, textRes, startTime, itemType) }
    }

    private fun showTooltipPopup(context: Context, anchorView: View, textRes: Int, startTime: Ref.ObjectRef<Long?>, itemType: ItemType) {
        val onExitCallback = {
            submitTooltipExit(itemType, startTime)
        }
        PopoverWindow(context, anchorView, PopoverWindow.Orientation.VERTICAL, true, context.getColorCompat(android.R.color.transparent), textRes, null, true, onExitCallback).apply {
            setOutsideTouchable(true)
            closeOnTap = true
            show()
        }
        // The time is set after show(). If the exit callback runs while startTime is still null,
        // time_spent is left out of the exit event.
        startTime.element = System.currentTimeMillis()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                .apply {
                    set(CommonEventData.type, EventDataType.tooltip)
                    set(CommonEventData.item_type, itemType)
                }
                .submit(false)
    }

    /**
     * Every local tooltip dismissal marks the home edu seen, whichever item type was shown.
     */
    private fun submitTooltipExit(itemType: ItemType, startTime: Ref.ObjectRef<Long?>) {
        markHomeEduSeen()
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                .apply {
                    set(CommonEventData.type, EventDataType.tooltip)
                    set(CommonEventData.item_type, itemType)
                    startTime.element?.let { shownAt ->
                        set(CommonEventData.time_spent, System.currentTimeMillis() - shownAt)
                    }
                }
                .submit(false)
    }



    /**
     * The section is fetched from the user by the same id that was passed to
     * SectionLauncher.fromSectionDetails, whose return value is discarded.
     */
    fun getViewHistorySection(context: Context): Section {
        val title: String = context.getString(R.string.view_history_section_title)
        SectionLauncher.fromSectionDetails("flipboard/synthetic/view_history", null, title, null, null)
        return FlipboardManager.instance.user.getSectionById("flipboard/synthetic/view_history")
    }

    /**
     * Only gallery, section and video items yield an id here, taken from their title; any other
     * type gives null.
     */
    fun getValidItemId(validItem: ValidItem<FeedItem>): String? {
        if (validItem is GalleryItem) return validItem.title
        if (validItem is SectionItem) return validItem.title
        return if (validItem is AbstractVideoItem<*>) validItem.title else null
    }

    fun getValidItemLink(validItem: ValidItem<FeedItem>): String? {
        // The title of an author section link (the publisher's name) wins when it exists.
        // Otherwise the publisher falls back to sourceDomain.
        val sectionLink: ValidSectionLink? = (validItem as? AuthorInfo)?.authorSectionLink
        if (sectionLink != null) {
            val link = sectionLink.title
            if (link != null) {
                return link
            }
        }
        return validItem.sourceDomain
    }

    /**
     * Returns true whenever the conditions hold, even though the user-comm path may still fail
     * later. The home seen flag is set on the shown callback or, for the local popover, when it
     * exits.
     */
    fun showHomeEduTooltip(anchorView: View): Boolean {
        return if (shouldShowHomeEdu()) {
            if (ConfigLoader.getConfig().disableUserCommsApi) {
                val type = ItemType.history_profile_tab_tooltip
                showTooltip(anchorView, R.string.home_view_history_edu_text, type)
            } else {
                val context = anchorView.context
                UserCommsManager.showUserComm(context, "history_profile_tab_tooltip", anchorView, null, null, ::onHomeTooltipFailed, ::onHomeTooltipShown)
            }
            true
        } else {
            false
        }
    }

    /**
     * Removing both keys makes them read back as false, so a later call may offer the tooltips
     * again.
     */
    private fun onHomeTooltipFailed(throwable: Throwable) {
        SettingsPreferences.settingsPrefs.edit {
            remove("view_history_edu_seen")
            remove("view_history_home_edu_seen")
        }
    }

    private fun onHomeTooltipShown() {
        markHomeEduSeen()
    }

    /**
     * Unlike the home path, the local popover marks the edu seen right after it is requested, not
     * when it closes. Closing it also marks the home edu seen through submitTooltipExit.
     */
    fun showEduTooltip(anchorView: View) {
        if (shouldShowEdu()) {
            if (ConfigLoader.getConfig().disableUserCommsApi) {
                val type = ItemType.history_tooltip
                showTooltip(anchorView, R.string.profile_view_history_edu_text, type)
                markEduSeen()
            } else {
                val context = anchorView.context
                UserCommsManager.showUserComm(context, "history_tooltip", anchorView, null, null, ::onTooltipFailed, ::onTooltipShown)
            }
        }
    }

    /**
     * Does the same reset as onHomeTooltipFailed, so a failed profile tooltip also re-enables the
     * home tooltip.
     */
    private fun onTooltipFailed(throwable: Throwable) {
        SettingsPreferences.settingsPrefs.edit {
            remove("view_history_edu_seen")
            remove("view_history_home_edu_seen")
        }
    }

    private fun onTooltipShown() {
        markEduSeen()
    }
}
