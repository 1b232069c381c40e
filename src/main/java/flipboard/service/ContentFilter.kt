package flipboard.service

import flipboard.model.FeedItem

/**
 * Decides whether an item may be shown in a section at all.
 */
object ContentFilter {
    /** An item passes unless the user hid it or muted its author or source. */
    @JvmStatic
    fun isAllowed(item: FeedItem): Boolean = !FlipboardManager.instance.user.isItemHidden(item, true)
}
