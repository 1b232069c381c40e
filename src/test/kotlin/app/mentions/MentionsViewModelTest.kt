package app.mentions

import com.flipboard.composeBridge.ComposeBridgeActivity
import commentary.CommentaryPresenter
import commentary.CommentaryTab
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StandIn
import testing.await
import testing.icons
import testing.item
import testing.loadedSection
import testing.signInAs
import testing.signOut
import testing.tap
import testing.type

/** C.md J10: typing "@" and a name in a comment offers the people the server finds; the one picked goes out as a mention. */
@RunWith(RobolectricTestRunner::class)
class MentionsViewModelTest {
    private val store = StandIn.server.store

    @After
    fun undo() {
        synchronized(store) { store.comments.removeAll { it.socialId == "flap-news-2" } }
        signOut()
    }

    @Test
    fun mentionSomeoneInAComment() {
        signInAs("dana@example.com", "password1")
        val section = loadedSection("sstream/news")
        val intent = CommentaryPresenter.createIntent(RuntimeEnvironment.getApplication(), section.item("news-2"), section, CommentaryTab.COMMENTS, false, false, "feed")
        val root = Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get().window.decorView
        await { icons(root).isNotEmpty() }
        tap(icons(root).last())
        type(root, "Ask @")
        type(root, "Ask @Sa")
        tap(root, "Sam Ortiz")
        tap(root, "Post")
        var links: List<String> = emptyList()
        await { links = synchronized(store) { store.comments.firstOrNull { it.socialId == "flap-news-2" }?.links.orEmpty() }; links.isNotEmpty() }
        assertTrue(links.toString(), links.single().contains("flipboard/user/1002"))
    }
}
