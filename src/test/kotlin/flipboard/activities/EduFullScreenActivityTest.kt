package flipboard.activities

import android.Manifest
import android.content.pm.ApplicationInfo
import android.view.View
import app.consent.ConsentManager
import android.widget.TextView
import ads2.UserCommSeenStore
import androidx.viewpager2.widget.ViewPager2
import flipboard.core.R
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.await
import testing.next
import testing.nextScreen
import testing.tap
import testing.views

/**
 * A.md A8, D.md B4: at a later start the home shows the group-magazine edu that the app fetched from the server, its
 * pages full screen in a pager; the action is recorded and leaves the pages open. Back on the home, one of the app's
 * own tips shows (the search-topics hint, its test forced in the internal tools), which the server doesn't serve.
 */
@RunWith(RobolectricTestRunner::class)
class EduFullScreenActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The seen flag lives in the settings kept for the whole run. */
    @After
    fun forgetSeen() {
        UserCommSeenStore.setSeen("launch_group_magazines", false)
        UserCommSeenStore.setSeen("search_more_topics_tooltip", false)
        AppPreferences.settingsPrefs.edit().remove("pref_key_search_more_topics_override").commit()
    }

    @Test
    fun startShowsTheServersEduPages() {
        UserCommSeenStore.setSeen("launch_group_magazines", false)
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        AppPreferences.settingsPrefs.edit().putString("pref_key_search_more_topics_override", "3").commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        FlipboardManager.instance.markFirstLaunchDone()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val home = nextScreen(HomeCarouselActivity::class.java)
        // A first start asks for consent; once given, the home shows its pending edu when the user comes back to it.
        await { !ConsentManager.isWaitingForConsent() }
        home.pause().resume()
        val edu = next(EduFullScreenActivity::class.java)
        val pager = edu.findViewById<ViewPager2>(R.id.edu_multipage_viewpager)
        assertEquals(2, pager.adapter!!.itemCount)
        await { views(pager).any { it is TextView && it.text.toString() == "Group magazines" } }

        pager.setCurrentItem(1, false)
        var action: View? = null
        await { action = views(pager).firstOrNull { it.id == R.id.edu_full_screen_sheet_action_primary && it.isShown }; action != null }
        tap(action!!)
        // The action goes on to create a group magazine; the pages stay.
        assertEquals(CreateCustomMagazineActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(edu.isFinishing)
        val store = StandIn.server.store
        await {
            synchronized(store) {
                store.usageEvents.any { it["event_action"]?.asString == "exit" && it.getAsJsonObject("event_data")["item_type"]?.asString == "launch_group_magazines" && it.getAsJsonObject("event_data")["target_id"]?.asString == "accept" }
            }
        }

        home.pause().resume()
        val hint = app.getString(R.string.hint_search_more_topics)
        await { shadowOf(app).latestPopupWindow?.let { popup -> views(popup.contentView).any { it is TextView && it.text.toString() == hint } } == true }
    }
}
