package com.flipboard.flip

import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType
import flipboard.activities.FlipboardActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import social.FeedActionTracker
import stubserver.str
import testing.StandIn
import testing.await
import testing.icons
import testing.item
import testing.loadedSection
import testing.next
import testing.node
import testing.nodes
import testing.showsText
import testing.signInAs
import testing.signOut
import testing.tap
import testing.text
import testing.type

/** C.md J8: an item's flip opens the magazine picker, its magazines sorted as the reader picks; with a caption added, picking a magazine flips the item into it; each magazine reads its last update. */
@RunWith(RobolectricTestRunner::class)
class ItemFlipPresenterTest {
    private val store = StandIn.server.store

    @After
    fun undo() {
        synchronized(store) { store.magazines.getValue("501").itemIds.removeAll { store.items[it]?.str("text") == "Worth the trip" } }
        signOut()
    }

    @Test
    fun flipAnItemWithACaption() {
        signInAs("dana@example.com", "password1")
        // Nothing to flip: no screen, a toast.
        val empty = Robolectric.buildActivity(ComposeBridgeActivity::class.java,
            ComposeBridgeActivity.createIntent(RuntimeEnvironment.getApplication(), PresenterType.ItemFlip)).setup().get()
        assertTrue(empty.isFinishing)
        assertEquals("Could not flip this story. Please try again.", ShadowToast.getTextOfLatestToast())
        val section = loadedSection("sstream/news")
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        FeedActionTracker.flipItem(host, section, section.item("news-2"), "feed", false)
        val picker = next(ComposeBridgeActivity::class.java)
        val root = picker.window.decorView
        // Each magazine reads when it was last updated, else made: Morning Reads was made by the server today
        val made = DateUtils.formatDateTime(picker, synchronized(store) { store.magazines.getValue("501").created }, DateUtils.FORMAT_SHOW_DATE)
        await { showsText(root, "Last updated $made") }
        // The sort button (the list's icon; the other closes the picker) opens a menu of the sort types; "Z to A" reorders the rows and names itself in the header.
        tap(icons(root).last())
        var menu: View? = null
        runUntil { menu = windows().firstOrNull { node(it, "Z to A") != null }; menu != null }
        assertEquals(listOf("My order", "Recent searches", "A to Z", "Z to A"), nodes(menu!!).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }.map { it.text().trim() })
        tap(node(menu!!, "Z to A")!!)
        runUntil { windows().none { node(it, "Z to A") != null } }
        assertTrue(showsText(root, "MY MAGAZINES: Z TO A"))
        // The sorted list is published from a background thread, so the order is awaited.
        await { listOf("Weekend Trips", "Morning Reads") == listOf("Weekend Trips", "Morning Reads").sortedBy { nodes(root).indexOfFirst { n -> n.text().endsWith(it) } } }
        // The caption is written on its own step, which "Flip" confirms back to the picker; the magazine tapped there takes the item and the caption.
        tap(root, "Add a caption")
        await { node(root, "Flip") != null && node(root, "Create new magazine") == null }
        type(root, "Worth the trip", -1)
        tap(root, "Flip")
        tap(root, "Morning Reads")
        await { picker.isFinishing }
        assertEquals("Flipped into Morning Reads", ShadowToast.getTextOfLatestToast())
        val flip = synchronized(store) { store.items.getValue(store.magazines.getValue("501").itemIds.first()) }
        assertEquals("Worth the trip", flip.str("text"))
        assertEquals("Rail strike ends after three-day talks", flip.str("title"))
    }

    /** The roots of the windows shown, popups among them. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }

    /**
     * Runs the main looper task by task until [done] holds: while a Compose popup is up, it asks for a frame after every
     * frame to follow its anchor, and Robolectric's idle() and idleFor() then never come back.
     */
    private fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(done())
    }
}
