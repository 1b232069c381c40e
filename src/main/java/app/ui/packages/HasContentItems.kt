package app.ui.packages

import app.feed.ValidItem
import flipboard.model.FeedItem

/**
 * Implemented by package items that display several feed items together.
 */
interface HasContentItems {
    val items: List<ValidItem<FeedItem>>

    /** The same items, under the name the adapter reads. */
    val contentItems: List<ValidItem<FeedItem>> get() = items
}
