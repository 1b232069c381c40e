/*
 * Converts a FeedItem-based ValidItem to and from JSON through its legacy FeedItem. In both
 * directions a null result becomes a JsonParseException.
 */
package app.history

import com.google.gson.JsonParseException

import app.feed.ValidItem

import flipboard.json.JsonSerializer
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.toValidItem

class ViewHistoryItemSerializer {

    fun toJson(validItem: ValidItem<FeedItem>): String {
        return JsonSerializer.toJson(validItem.legacyItem)
            ?: throw JsonParseException("Failed to convert valid item to JSON string")
    }

    fun fromJson(validItemStr: String): ValidItem<FeedItem> {
        // The early return happens only when parsing and toValidItem(false) both give non-null
        // results.
        JsonUtils.fromJson(validItemStr, FeedItem::class.java)?.let { item ->
            item.toValidItem(false)?.also { return it }
        }
        throw JsonParseException("Failed to parse valid item from database")
    }
}
