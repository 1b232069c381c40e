package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import flipboard.activities.GenericFragmentActivity
import flipboard.core.R
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import testing.await
import testing.next
import testing.openProfileTab
import testing.signInAs
import testing.signOut
import testing.views

/** B.md B37: find friends (from the profile tab) lists the people the server suggests; following one from its row reaches the server; the Twitter tab asks to sign in to Twitter. */
@RunWith(RobolectricTestRunner::class)
class SuggestedUsersFragmentTest {
    private val store = StandIn.server.store

    @After
    fun undo() {
        synchronized(store) { store.users.getValue(1001L).follows.remove("flipboard/user/1002") }
        signOut()
    }

    @Test
    fun followASuggestedPerson() {
        signInAs("dana@example.com", "password1")
        val home = openProfileTab()
        home.findViewById<View>(R.id.profile_page_header_find_friends).performClick()
        var host = next(GenericFragmentActivity::class.java)
        var row: View? = null
        await {
            row = views(host.window.decorView).firstOrNull { v ->
                v.parent is androidx.recyclerview.widget.RecyclerView && views(v).any { it is TextView && it.text == "Sam Ortiz" && it.isShown }
            }
            row != null
        }
        // A filled list shows no empty-state title nor invite button
        val page = (row!!.parent as View).parent as ViewGroup
        assertFalse(page.findViewById<View>(R.id.empty_title).isShown || page.findViewById<View>(R.id.empty_button).isShown)
        (row as ViewGroup).findViewById<View>(R.id.follow_button_internal).performClick()
        await { synchronized(store) { "flipboard/user/1002" in store.users.getValue(1001L).follows } }
        // The Twitter tab, with no Twitter account linked, asks to sign in to it by name
        host.findViewById<ViewPager>(R.id.suggested_users_pager).currentItem = 1
        await { views(host.window.decorView).any { it is TextView && it.isShown && it.text == "Sign in to Twitter to find your friends." } }
        // One Back closes find friends; opened again from the same home, it lists the suggestions again
        host.onBackPressedDispatcher.onBackPressed()
        assertTrue(host.isFinishing)
        home.findViewById<View>(R.id.profile_page_header_find_friends).performClick()
        host = next(GenericFragmentActivity::class.java)
        await { views(host.window.decorView).any { it is TextView && it.isShown && it.text == "Kim Nakamura" } }
    }
}
