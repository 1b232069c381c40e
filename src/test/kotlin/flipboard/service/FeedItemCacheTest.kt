package flipboard.service

import flipboard.model.FeedItem
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** D.md S12: feed items kept by section and item id (and social id), as the history and notification lists put them. */
@RunWith(RobolectricTestRunner::class)
class FeedItemCacheTest {
    @Test
    fun itemsAreFoundUnderTheirSectionUntilEvicted() {
        val item = FeedItem("post").apply { id = "news-1"; flipboardSocialId = "flap-news-1" }
        FeedItemCache.putItem(Section("sstream/news", "topic", "News", "flipboard", null, false), item)
        FeedItemCache.putItemWithSocialId("sstream/news", item)
        assertSame(item, FeedItemCache.getItem("sstream/news", "news-1"))
        assertSame(item, FeedItemCache.getItemWithSocialId("sstream/news", "news-1", "flap-news-1"))
        assertNull(FeedItemCache.getItem("sstream/travel", "news-1"))
        // At most 200 items are kept: the least recently used go first.
        repeat(200) { FeedItemCache.putItemByKey("sstream/news", FeedItem("post").apply { id = "n$it" }) }
        assertNull(FeedItemCache.getItem("sstream/news", "news-1"))
    }
}
