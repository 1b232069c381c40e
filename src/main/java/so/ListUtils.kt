package so

import app.feed.ValidItem
import flipboard.model.FeedItem
import flipboard.model.toValidItem

/**
 * List helpers.
 */
object ListUtils {
    /**
     * True when both lists hold equal elements, in any order and with the same counts.
     */
    fun <T> equalLists(first: List<T>?, second: List<T>?): Boolean {
        if (first === second) return true
        if (first == null || second == null || first.size != second.size) return false
        val remaining = second.toMutableList()
        return first.all { remaining.remove(it) }
    }

    /**
     * The items that make a valid feed item, converted; the others are left out.
     */
    fun filterValidItems(items: List<FeedItem>): List<ValidItem<FeedItem>> = items.mapNotNull { it.toValidItem() }
}
