package commentary

import com.flipboard.composeBridge.ComposeBridgeActivity
import com.google.gson.JsonObject
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.CommentsDisplayOptions
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.SectionNavParams
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.StandIn
import testing.await
import testing.enabled
import testing.icons
import testing.item
import testing.loadedSection
import testing.next
import testing.node
import testing.nodes
import testing.signInAs
import testing.signOut
import testing.tap
import testing.text
import testing.type

/** C.md J2 (and J1, its host): an item's comment thread shows the server's comments; a comment is liked by its own id; a new comment posts and shows in the thread. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class CommentaryPresenterTest {
    @After
    fun undo() {
        synchronized(StandIn.server.store) {
            StandIn.server.store.likes.remove(StandIn.server.store.comments.first { it.text == "Finally, a park by the river." }.id)
            StandIn.server.store.comments.removeAll { it.text == "What a view from the bridge" }
            StandIn.server.store.sections.remove("sstream/flipped")
            StandIn.server.store.items.remove("flip-tech")
        }
        signOut()
    }

    @Test
    fun readThenPostAComment() {
        signInAs("dana@example.com", "password1")
        val section = loadedSection("sstream/news")
        val item = section.item("news-1")
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        FeedActionsHandler.handleComment(SectionNavParams(host, section, "feed"), CommentsDisplayOptions.CommentsDisplayItemOptions(item))
        val root = next(ComposeBridgeActivity::class.java).window.decorView
        await { node(root, "Finally, a park by the river.", clickable = false) != null }

        // Sam's comment has a like button (the first icon after his name); the like goes to his comment, not the item.
        val store = StandIn.server.store
        val sams = synchronized(store) { store.comments.first { it.text == "Finally, a park by the river." }.id }
        val iconIds = icons(root).map { it.id }
        tap(nodes(root).dropWhile { it.text() != "Sam Ortiz" }.first { it.id in iconIds })
        await { synchronized(store) { store.likes[sams].orEmpty() == setOf(1001L) } }

        // The pencil opens the composer; Post stays off until something is typed.
        tap(icons(root).last())
        await { node(root, "Post") != null }
        assertFalse(node(root, "Post")!!.enabled())
        type(root, "What a view from the bridge")
        tap(root, "Post")
        await { synchronized(store) { store.comments.any { it.text == "What a view from the bridge" && it.uid == 1001L } } }
        await { node(root, "What a view from the bridge", clickable = false) != null && node(root, "Post") == null }
        // The new comment comes back from the server on its own: the thread isn't loaded again after the post.
        val sincePost = synchronized(store.requests) { store.requests.toList().let { it.drop(it.indexOfLast { r -> r.startsWith("POST /v1/social/reply/") }) } }
        assertFalse(sincePost.toString(), sincePost.any { it.startsWith("GET /v1/social/commentary/") })
    }

    /** The attribution row of a flipped item whose magazine title lies within its flipper's name. */
    @Test
    fun readTheFlipOfAnItem() {
        val store = StandIn.server.store
        synchronized(store) {
            store.items["flip-tech"] = JsonObject().apply {
                addProperty("id", "flip-tech"); addProperty("type", "post"); addProperty("service", "flipboard")
                addProperty("socialActivityId", "flap-flip-tech"); addProperty("authorDisplayName", "Tech Daily")
                addProperty("text", "Worth a read"); addProperty("dateCreated", store.now())
                add("magazineSectionLink", JsonObject().apply {
                    addProperty("remoteid", "flipboard/magazine/tech"); addProperty("title", "Tech"); addProperty("type", "magazine")
                })
                add("refersTo", store.items.getValue("technology-1").deepCopy())
            }
            store.sections["sstream/flipped"] = stubserver.Section("sstream/flipped", "Flipped", "topic", "flipboard", null).apply { itemIds += "flip-tech" }
        }
        val section = loadedSection("sstream/flipped")
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        FeedActionsHandler.handleComment(SectionNavParams(host, section, "feed"), CommentsDisplayOptions.CommentsDisplayItemOptions(section.item("flip-tech")))
        val root = next(ComposeBridgeActivity::class.java).window.decorView
        await { node(root, "Tech Daily flipped into Tech", clickable = false) != null }
    }
}
