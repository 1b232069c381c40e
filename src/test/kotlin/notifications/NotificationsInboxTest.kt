package notifications

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.Comment
import testing.StandIn
import testing.await
import testing.next
import testing.node
import testing.signInAs
import testing.views

/** A.md N1: the home's Notifications tab lists what others did on the reader's flips, from the server; a tapped comment opens the flip's comments; an empty tab says so. */
@RunWith(RobolectricTestRunner::class)
class NotificationsInboxTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = StandIn.server.store

    @After
    fun undo() {
        synchronized(store) { store.comments.removeAll { it.id == "c-n1" } }
        FlipboardManager.instance.resetUserByFlap()
    }

    @Test
    fun inboxListsCommentsOnTheReadersFlips() {
        // Sam commented on the newest flip of Kim's Photo Club.
        synchronized(store) {
            val flip = store.items[store.magazineFor("502")!!.itemIds.first()]!!
            store.comments += Comment("c-n1", flip["socialActivityId"].asString, 1002, "Lovely light in this one", null, store.now(), emptyList())
        }
        signInAs("kim", "password3")
        FlipboardManager.instance.markFirstLaunchDone()
        Robolectric.buildActivity(LaunchActivity::class.java, LaunchActivity.createLaunchIntent(app, "test")).setup()
        val home = next(HomeCarouselActivity::class.java)
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(3).performClick()
        val root = home.window.decorView
        await { views(root).any { it is TextView && it.isShown && it.text.toString().startsWith("Sam Ortiz commented: Lovely light") } }

        // Tapping the row opens the comments of the flip, Sam's among them.
        var row: View = views(root).first { it is TextView && it.text.toString().startsWith("Sam Ortiz commented: Lovely light") }
        while (row.parent !is RecyclerView) row = row.parent as View
        // The server's feed has ended, so no loading row spins under the last notification.
        assertFalse(views(row.parent as View).any { it is ProgressBar })
        row.performClick()
        val comments = next(ComposeBridgeActivity::class.java)
        await { node(comments.window.decorView, "Lovely light in this one", clickable = false) != null }
        assertFalse(comments.isFinishing)

        // Kim turned no magazine's bell on: the Content tab shows its empty state.
        val tabs = home.findViewById<com.google.android.material.tabs.TabLayout>(R.id.notifications_container_tabs)
        tabs.getTabAt(NotificationTab.CONTENT.ordinal)!!.select()
        val empty = app.getString(R.string.notifications_empty_state_content_message)
        await { views(root).any { it is TextView && it.isShown && it.text.toString() == empty } }
    }
}
