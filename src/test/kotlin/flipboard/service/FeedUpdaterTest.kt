package flipboard.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.str
import testing.StandIn
import testing.await
import java.util.concurrent.CopyOnWriteArrayList

/** D.md S1: a section's feed is refreshed from v1/users/updateFeed, then paged with load more. */
@RunWith(RobolectricTestRunner::class)
class FeedUpdaterTest {
    @Test
    fun refreshLoadsTheFirstPageAndLoadMoreTheNext() {
        val server = StandIn.pointAppAtServer()
        val feed = server.store.feedItems("sstream/news", 0)!!.map { it.str("id") }
        val section = Section("sstream/news", "topic", "News", "flipboard", null, false)
        val ends = CopyOnWriteArrayList<Section.Event>()
        section.getEvents().events()
            .filter { it is Section.Event.FetchEnded || it is Section.Event.FetchFailed }
            .subscribe { ends += it }

        assertTrue(FeedUpdater.refreshSection(section, false, false, 3))
        await { ends.size == 1 }
        assertTrue(ends[0] is Section.Event.FetchEnded)
        assertEquals(feed.take(3), section.getItems().map { it.id })
        assertFalse(section.getEndOfFeed())

        // Load more continues after the last item; the earlier items stay in front.
        FeedUpdater.loadMoreForSection(section, false)
        await { ends.size == 2 }
        assertTrue(ends[1] is Section.Event.FetchEnded)
        val ids = section.getItems().map { it.id }
        assertTrue(ids.size > 3)
        assertEquals(feed.take(ids.size), ids)
    }
}
