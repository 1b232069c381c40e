/*
 * Holds up to 200 feed items in an LRU cache, evicting the least recently used entry when full.
 * Keys join the section id and item id with "|", optionally followed by the item's social id.
 */
package flipboard.service

import android.util.LruCache
import flipboard.model.FeedItem

object FeedItemCache {
    private val itemCache = LruCache<String, FeedItem>(200)

    @JvmStatic
    fun putItem(section: Section?, item: FeedItem) {
        putItemByKey(section?.getSectionId(), item)
    }

    /**
     * Counts the entries of a snapshot copy of the cache.
     */
    fun size2(): Int {
        return itemCache.snapshot().size
    }

    fun getItem(sectionIdentifier: String?, itemId: String): FeedItem? {
        val key = buildKey(sectionIdentifier, itemId)
        return itemCache.get(key)
    }

    fun getItemWithSocialId(sectionIdentifier: String?, itemId: String, itemSocialId: String?): FeedItem? {
        val key = buildSocialKey(sectionIdentifier, itemId, itemSocialId)
        return itemCache.get(key)
    }

    private fun buildKey(sectionIdentifier: String?, itemId: String?): String {
        // Null parts are dropped: section "s1" and item "i9" give "s1|i9", and a null section
        // gives "i9".
        return listOfNotNull(sectionIdentifier, itemId).joinToString("|")
    }

    private fun buildSocialKey(sectionIdentifier: String?, itemId: String?, itemSocialId: String?): String {
        // A null social id yields the same key as buildKey, so both lookups reach the same entry.
        return listOfNotNull(sectionIdentifier, itemId, itemSocialId).joinToString("|")
    }

    fun putItemByKey(sectionIdentifier: String?, item: FeedItem) {
        // Items without an id are not cached.
        val itemId = item.id ?: return
        val key = buildKey(sectionIdentifier, itemId)
        itemCache.put(key, item)
    }

    fun putItemWithSocialId(sectionIdentifier: String?, item: FeedItem) {
        val itemId = item.id ?: return
        val key = buildSocialKey(sectionIdentifier, itemId, item.getFlipboardSocialId())
        itemCache.put(key, item)
    }
}
