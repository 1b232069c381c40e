package notifications

import flipboard.core.R
import flipboard.toolbox.usage.UsageEvent

/**
 * Declaration order is the page order, because the pager adapter maps each position straight to
 * the values() index. Reordering entries reorders the tabs.
 */
enum class NotificationTab(
        val feedId: String,
        val alternativeFeedId: String,
        val tabId: String,
        val tabTitleResId: Int,
        val emptyStateTextResId: Int,
        val emptyStateSubTextResId: Int,
        val usageType: UsageEvent.EventDataType) {

    /**
     * The second id repeats the first, with the slashes after "curator" percent-encoded as %2F.
     */
    ACTIVITY(
            "auth/flipboard/curator/notifications/tab/activity2",
            "auth/flipboard/curator%2Fnotifications%2Ftab%2Factivity2",
            "activity",
            R.string.notifications_category_activity,
            R.string.notifications_empty_state_social_message,
            R.string.notifications_empty_state_social_description,
            UsageEvent.EventDataType.notification_activity),
    CONVERSATIONS(
            "auth/flipboard/curator/notifications/tab/conversations",
            "auth/flipboard/curator%2Fnotifications%2Ftab%2Fconversations",
            "conversations",
            R.string.notifications_category_replies,
            R.string.notifications_empty_state_social_message,
            R.string.notifications_empty_state_social_description,
            UsageEvent.EventDataType.notification_conversations),
    CONTENT(
            "auth/flipboard/curator/notifications/tab/content",
            "auth/flipboard/curator%2Fnotifications%2Ftab%2Fcontent",
            "content",
            R.string.notifications_category_content,
            R.string.notifications_empty_state_content_message,
            R.string.notifications_empty_state_content_description,
            UsageEvent.EventDataType.notification_content);

    companion object {

        /**
         * A null or unknown tabId falls back to ACTIVITY, so a tab is always returned. For
         * example, findByTabId("foo") gives ACTIVITY.
         */
        fun findByTabId(tabId: String?): NotificationTab {
            return NotificationTab.values().find { it.tabId == tabId }
                    ?: ACTIVITY
        }

    }
}
