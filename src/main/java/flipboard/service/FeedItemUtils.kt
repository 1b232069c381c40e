package flipboard.service

import flipboard.model.FeedItem
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Helpers for feed items, and the counts of web requests the app served from its own cache for
 * items' web pages (images and everything else).
 */
object FeedItemUtils {
    @JvmField
    val imageRequestCount = AtomicInteger()

    @JvmField
    val imageByteCount = AtomicLong()

    @JvmField
    val otherRequestCount = AtomicInteger()

    @JvmField
    val otherByteCount = AtomicLong()

    /** The item an activity item (such as a like) tells of; null when it names none. */
    @JvmStatic
    fun unwrapActivityItem(item: FeedItem): FeedItem? = if (item.isActivityItem) item.refersTo else null

    /** Whether the item can be shown: it has an id and a type. */
    @JvmStatic
    fun isValid(item: FeedItem): Boolean = item.id != null && item.type != null
}
