package flipboard.service

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/**
 * Keeps the likes, comments and shares of the pages being read current.
 */
object SocialRepository {
    /**
     * Fetches the commentary of the items on the page shown and on the page after it, so their
     * counts are current when the reader gets there.
     */
    fun trackPageView(pageIndex: Int, groups: List<Group>) {
        val items = LinkedHashMap<String, FeedItem>()
        for (group in groups.drop(pageIndex.coerceAtLeast(0)).take(2)) {
            for (item in group.items) {
                val socialId = item.socialActivityId ?: continue
                items[socialId] = item
            }
        }
        FlipboardManager.instance.commentaryFetcher.fetchCommentary(items)
    }

    fun update(pageIndex: Int, groups: List<Group>) = trackPageView(pageIndex, groups)
}
