package app.ui.packages

import ads2.ActionHandler
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.StandIn
import testing.await
import testing.openSectionFromLauncher
import testing.signInAs
import testing.signOut
import testing.views

/** C.md J23 (no host here: tested at its entry in a started section screen): the action row under a package item likes, opens comments and the item's menu. */
@RunWith(RobolectricTestRunner::class)
class FeedItemActionBarTest {
    @Test
    fun likesOpensCommentsAndMenu() {
        val app = RuntimeEnvironment.getApplication()
        val store = StandIn.server.store
        signInAs("dana@example.com", "password1")
        try {
            val activity = openSectionFromLauncher("sstream/technology")
            await { activity.section.items.any { it.id == "technology-2" } }
            val item = activity.section.items.first { it.id == "technology-2" }
            val row = LayoutInflater.from(activity).inflate(R.layout.package_item_action_bar, null)
            FeedItemActionBar(row, ActionHandler(activity, null, activity.section, null, null, null, null, "layout", null), true, false).bindFeedItem(item)
            assertTrue(row.findViewById<TextView>(R.id.package_item_action_bar_timestamp).text.isNotEmpty())

            row.findViewById<View>(R.id.package_item_action_bar_like).performClick()
            await { synchronized(store) { store.likes["flap-technology-2"].orEmpty().contains(1001L) } }
            assertTrue(item.isLiked)

            row.findViewById<View>(R.id.package_item_action_bar_comment).performClick()
            assertEquals(ComposeBridgeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

            row.findViewById<View>(R.id.package_item_action_bar_overflow).performClick()
            val sheet = ShadowDialog.getLatestDialog()
            assertTrue(sheet.isShowing)
            assertTrue(views(sheet.window!!.decorView).any { it is TextView && it.text.toString() == app.getString(R.string.copy_link_button) })
        } finally {
            synchronized(store) { store.likes["flap-technology-2"]?.remove(1001L) }
            signOut()
        }
    }
}
