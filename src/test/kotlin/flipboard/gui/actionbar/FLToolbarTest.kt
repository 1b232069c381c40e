package flipboard.gui.actionbar

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.StandIn

/** B.md B55: an item's toolbar keeps only the actions the item supports; "mark unread" tells the server. */
@RunWith(RobolectricTestRunner::class)
class FLToolbarTest {
    @Test
    fun itemMenuDropsUnsupportedActionsAndMarksUnread() {
        val server = StandIn.pointAppAtServer()
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val toolbar = activity.layoutInflater.inflate(R.layout.toolbar_regular, null) as FLToolbar
        activity.setContentView(toolbar)
        val item = FeedItem("post").apply {
            id = "news-1"
            sourceURL = "https://example.com/news-1"
            canShareLink = false
            canRead = true
            canUnread = true
            isRead = true
        }
        val section = Section("topic/news", null, "News", Section.SERVICE_FLIPBOARD, null, false)
        toolbar.setupMenu(section, item, true, item, "test", true)
        val menu = toolbar.menu
        for (gone in listOf(R.id.menu_share_system, R.id.menu_flip, R.id.menu_save_image)) {
            assertNull(menu.findItem(gone))
        }
        assertNotNull(menu.findItem(R.id.menu_comment))
        assertNotNull(menu.findItem(R.id.menu_report))
        assertNotNull(menu.findItem(R.id.menu_view_on_web))

        menu.performIdentifierAction(R.id.menu_mark_unread, 0)
        assertFalse(item.isRead)
        val end = System.currentTimeMillis() + 10_000
        val unread = { synchronized(server.store.requests) { server.store.requests.any { it.startsWith("POST /v1/social/unread/") } } }
        while (!unread() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(unread())
    }
}
