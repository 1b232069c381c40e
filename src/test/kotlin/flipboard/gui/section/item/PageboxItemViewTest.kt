package flipboard.gui.section.item

import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.GenericFragmentActivity
import flipboard.core.R
import flipboard.gui.FLButton
import flipboard.gui.section.SuggestedUsersFragment
import flipboard.model.SidebarGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testing.StandIn
import testing.await
import testing.next
import testing.openSection

/**
 * B.md B49 (no caller hands the feed's pageboxes to its pages: tested at its entry, in an opened section): a "find
 * friends" pagebox shows its group's title and text and a Find friends button; a tap opens find friends and is logged.
 * A pagebox that was never set up ignores taps.
 */
@RunWith(RobolectricTestRunner::class)
class PageboxItemViewTest {
    @Test
    fun findFriendsPageboxOpensFindFriends() {
        val store = StandIn.server.store
        val activity = openSection("sstream/weekend")
        val content = activity.findViewById<ViewGroup>(android.R.id.content)

        val unset = PageboxItemView(activity)
        content.addView(unset)
        unset.findViewById<FLButton>(R.id.edu_module_button).performClick()
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(activity).nextStartedActivity)

        val pagebox = PageboxItemView(activity)
        pagebox.setPagebox(SidebarGroup().apply {
            title = "Find your friends"
            description = "See who else reads here."
            usageType = "findFriends"
            renderHints = listOf(SidebarGroup.RenderHints().apply { type = "pageboxFindFriends"; pageIndex = 2 })
        })
        pagebox.bind(activity.section, activity.section, null)
        content.addView(pagebox)
        assertEquals("Find your friends", pagebox.findViewById<TextView>(R.id.edu_module_title).text.toString())
        assertEquals("See who else reads here.", pagebox.findViewById<TextView>(R.id.edu_module_body).text.toString())
        val button = pagebox.findViewById<FLButton>(R.id.edu_module_button)
        assertEquals(activity.getString(R.string.edu_find_friends_button), button.text.toString())
        button.performClick()
        assertTrue(next(GenericFragmentActivity::class.java).supportFragmentManager.fragments.any { it is SuggestedUsersFragment })
        await {
            synchronized(store) {
                store.usageEvents.any { it["event_action"]?.asString == "pagebox_tap" && it.getAsJsonObject("event_data")["display_style"]?.asString == "pageboxFindFriends" }
            }
        }
        assertEquals(1, synchronized(store) { store.usageEvents.count { it["event_action"]?.asString == "pagebox_tap" } })
    }
}
