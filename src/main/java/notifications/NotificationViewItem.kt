package notifications

import flipboard.model.FeedItem

/**
 * One row of the notifications list: a notification (type is its feed item) or one of the rows
 * without an item (header, load more, the offline placeholder).
 */
class NotificationViewItem(val item: NotificationViewType, val type: FeedItem?) {

    enum class NotificationViewType {
        HEADER,
        ITEM,
        LOAD_MORE,
        NETWORK_ERROR,
    }

    class Factory {
        /** A row for the notification [feedItem]. */
        fun create(feedItem: FeedItem): NotificationViewItem = NotificationViewItem(NotificationViewType.ITEM, feedItem)

        /** The placeholder shown offline when there is nothing to show. */
        fun createEmpty(): NotificationViewItem = NotificationViewItem(NotificationViewType.NETWORK_ERROR, null)

        /** The row at the end of the list while more notifications load. */
        fun createLoading(): NotificationViewItem = NotificationViewItem(NotificationViewType.LOAD_MORE, null)
    }

    companion object {
        val factory = Factory()
    }
}
