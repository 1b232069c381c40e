/*
 * Contract for a feed that can jump back to its top and offer to return the user to where they
 * were. Implementations scroll, report their position and active state, and follow onCreate and
 * onDestroy. The default showUndoSnackbar uses the config to choose between a local snackbar and
 * the user-comms service. UndoSnackbarCallback logs how long that snackbar stayed up and whether
 * it was accepted.
 */
package ads.reporting

import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.DisplayStyle
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import kotlin.jvm.internal.Ref
import ads2.UserCommsManager

interface ReturnToTopListener {
    fun scrollToItem(scrollTo: Int)

    val savedState: Bundle?

    val isAtTop: Boolean

    /**
     * By default, being at the cover means being at the top.
     */
    fun isAtCover() = isAtTop

    val supportsUndo: Boolean

    val section: Section

    val feedItems: List<FeedItem>

    fun returnToTopOfFeed(showUndoSnackbar: Boolean = true)

    fun onActiveChanged(active: Boolean, fromActivityLifecycle: Boolean)

    fun markBackground()

    fun onCreate(savedState: Bundle?)

    fun onDestroy()

    /**
     * Returns null when the start position is below the configured threshold: with a threshold of
     * 5, a scrollFrom of 3 shows nothing. With the user-comms API disabled, it shows a 3.5 second
     * snackbar whose action scrolls back to scrollFrom, and it logs an enter event. Otherwise the
     * user-comms service shows the message and null is returned, so the caller holds no snackbar
     * to dismiss.
     */
    fun showUndoSnackbar(view: View, scrollFrom: Int): Snackbar? {
        if (scrollFrom < ConfigLoader.config.undoScrollToTopThreshold) {
            return null
        }

        if (ConfigLoader.config.disableUserCommsApi) {
            // Shared with the callback, so the dismiss event can tell whether the action was
            // tapped.
            val accepted = Ref.BooleanRef()
            val shownAt = System.currentTimeMillis()
            return Snackbar
                .make(view, R.string.undo_scroll_to_top_toast_message, 3500)
                .addCallback(UndoSnackbarCallback(accepted, shownAt))
                .apply {
                    setAction(R.string.continue_button) {
                        accepted.element = true
                        scrollToItem(scrollFrom)
                        // Dismissing fires the callback's exit event with the accept flag already
                        // set.
                        dismiss()
                    }
                    show()
                    val usageEvent = UsageEvent.create(EventAction.enter, EventCategory.user_comm)
                    usageEvent.set(CommonEventData.type, EventDataType.direct_response)
                    usageEvent.set(CommonEventData.display_style, DisplayStyle.snackbar)
                    usageEvent.set(CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                    usageEvent.submit()
                }
        } else {
            UserCommsManager.showUserComm(
                view.context,
                "continue_where_you_left_off_snackbar",
                onActionCallback = { _, _ -> scrollToItem(scrollFrom) })
            return null
        }
    }

    class UndoSnackbarCallback(
        private val accepted: Ref.BooleanRef,
        private val shownAt: Long
    ) : BaseTransientBottomBar.BaseCallback<Snackbar>() {
        /**
         * Logs an exit event on every dismissal. It sets target_id to accept only if the action
         * was tapped, and adds the milliseconds since the snackbar was shown.
         */
        override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
            super.onDismissed(transientBottomBar, event)

            val usageEvent = UsageEvent.create(EventAction.exit, EventCategory.user_comm)
            usageEvent.set(CommonEventData.type, EventDataType.direct_response)
            usageEvent.set(CommonEventData.display_style, DisplayStyle.snackbar)
            usageEvent.set(CommonEventData.item_type, "continue_where_you_left_off_snackbar")
            if (accepted.element) {
                usageEvent.set(CommonEventData.target_id, CommonEventData.accept)
            }
            usageEvent.set(CommonEventData.time_spent, System.currentTimeMillis() - shownAt)
            usageEvent.submit()
        }
    }
}
