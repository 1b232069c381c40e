package app.ui.packages

import app.feed.FeedItem2
import flipboard.model.FeedItem

/**
 * Implemented by package items that display several feed items together.
 */
interface HasContentItems {
    val items: List<FeedItem2<FeedItem>>

    /** The same items, under the name the adapter reads. */
    val contentItems: List<FeedItem2<FeedItem>> get() = items
}
