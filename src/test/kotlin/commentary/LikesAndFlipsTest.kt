package commentary

import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.activities.FlipboardActivity
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import social.FeedActionTracker
import testing.StandIn
import testing.await
import testing.item
import testing.loadedSection
import testing.node
import testing.signInAs
import testing.signOut

/** C.md J3: who liked an item (a like the reader just gave) and into which magazines it was flipped. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class LikesAndFlipsTest {
    @After
    fun undo() {
        synchronized(StandIn.server.store) { StandIn.server.store.likes.remove("flap-news-1") }
        signOut()
    }

    @Test
    fun likesThenFlipsOfAnItem() {
        val app = RuntimeEnvironment.getApplication()
        signInAs("dana@example.com", "password1")
        val section = loadedSection("sstream/news")
        val item = section.item("news-1")
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        FeedActionTracker.likeItem(host, section, item, "feed", false)
        await { synchronized(StandIn.server.store) { StandIn.server.store.likes["flap-news-1"].orEmpty().contains(1001L) } }

        fun open(tab: CommentaryTab) = Robolectric.buildActivity(ComposeBridgeActivity::class.java,
            CommentaryPresenter.createIntent(app, item, section, tab, false, false, "feed")).setup().get().window.decorView
        val likes = open(CommentaryTab.LIKES)
        await { node(likes, "1 like", clickable = false) != null && node(likes, "Dana Reyes", clickable = false) != null }
        // Morning Reads holds this story since the server's data was loaded: one flip, by its owner.
        val flips = open(CommentaryTab.FLIPS)
        await { node(flips, "1 flip", clickable = false) != null && node(flips, "Morning Reads", clickable = false) != null }
        await { node(flips, "by Dana Reyes", clickable = false) != null }
    }
}
