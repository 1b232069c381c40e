package referer

import android.net.Uri
import app.feed.SourcedFeedItem

/** The Referer header a web view sends when it opens a page. */
object RefererUtils {
    /** A page opened from a feed item names the item's source as its referrer. */
    @JvmStatic
    fun forItem(item: SourcedFeedItem<*>): String = item.sourceUrl

    /** A page opened without an item names its own site's origin (scheme and host). */
    @JvmStatic
    fun forUrl(url: String): String {
        val uri = Uri.parse(url)
        return if (uri.scheme != null && uri.host != null) "${uri.scheme}://${uri.host}/" else url
    }
}
