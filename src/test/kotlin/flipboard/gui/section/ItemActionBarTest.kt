package flipboard.gui.section

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.await
import testing.composeNodes
import testing.openSectionFromLauncher
import testing.signInAs
import testing.signOut
import testing.views

/** B.md B29, B30: the action bar under a story on a phone: counts from the server, comments, like. */
@RunWith(RobolectricTestRunner::class)
class ItemActionBarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = StandIn.server.store

    private fun bar(activity: SectionActivity, itemId: String): ItemActionBar {
        var bar: ItemActionBar? = null
        await {
            bar = views(activity.window.decorView).filterIsInstance<ItemActionBar>().firstOrNull { it.item?.id == itemId }
            // The pages after the first may wait for the reader's first flip (while the screen wasn't entered yet)
            val flip = views(activity.window.decorView).filterIsInstance<FlipView>().firstOrNull()
            if (bar == null && flip != null && flip.currentPageIndex == 0 && (flip.adapter?.count ?: 0) > 1) flip.setCurrentPage(1, false)
            bar != null
        }
        return bar!!
    }

    private fun button(bar: ItemActionBar, label: Int): SemanticsNode =
        composeNodes(bar).first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(app.getString(label)) == true }

    private fun count(button: SemanticsNode) = button.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    /** B29: the bar shows the story's comment count from the server and opens its comments; an anonymous reader's Like is off. */
    @Test
    fun showsCountsAndOpensComments() {
        val bar = bar(openSectionFromLauncher("sstream/news"), "news-1")
        val comment = button(bar, R.string.write_a_caption_placeholder)
        assertEquals("1", count(comment))
        assertTrue(button(bar, R.string.like_button).config.contains(SemanticsProperties.Disabled))
        comment.config[SemanticsActions.OnClick].action!!.invoke()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, opened.component!!.className)
    }

    /** B30: a signed-in reader's Like reaches the server, and the bar's story is liked. */
    @Test
    fun likeReachesTheServer() {
        signInAs("dana@example.com", "password1")
        try {
            val bar = bar(openSectionFromLauncher("sstream/news"), "news-2")
            assertEquals("0", count(button(bar, R.string.like_button)))
            button(bar, R.string.like_button).config[SemanticsActions.OnClick].action!!.invoke()
            await { synchronized(store) { store.likes["flap-news-2"].orEmpty().contains(1001L) } }
            await { bar.item!!.isLiked }
        } finally {
            synchronized(store) { store.likes["flap-news-2"]?.remove(1001L) }
            signOut()
        }
    }
}
