package flipboard.gui.section

import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.io.HomeSections
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.await
import testing.views

/** B.md B40: a cover's action button on a magazine the user does not own does nothing; on a dynamic feed it offers "hide permanently", which takes the feed off home for good. */
@RunWith(RobolectricTestRunner::class)
class SectionCoverViewTest {
    @Test
    fun hidesDynamicFeedButLeavesForeignMagazine() {
        val app = RuntimeEnvironment.getApplication()
        val user = FlipboardManager.instance.user
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val cover = SectionCoverView(activity)
        activity.setContentView(cover)
        val button = cover.findViewById<View>(R.id.page_overlay_action_button)

        val magazine = user.follow(Section("flipboard/magazine/501", "magazine", "Morning Reads", "flipboard", null, false), true, true, "toc", null, null)
        magazine.meta.setMagazineTarget("501")
        cover.bindSection(magazine, false)
        assertTrue(button.isShown)
        button.performClick()
        assertNull(shadowOf(app).latestPopupWindow)
        assertNull(shadowOf(app).nextStartedActivity)

        val feed = user.follow(user.getSectionById("sstream/b40"), true, true, "toc", null, null)
        await { HomeSections.isOnHome(feed) }
        feed.meta.setDynamicFeed(true)
        cover.bindSection(feed, true)
        button.performClick()
        val list = views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<AdapterView<*>>().single()
        assertEquals(listOf(app.getString(R.string.hide_permanently)), (0 until list.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() })
        list.performItemClick(null, 0, 0)
        // The server keeps its last 500 requests: looked for as soon as it is sent.
        await { synchronized(StandIn.server.store.requests) { StandIn.server.store.requests.any { it.startsWith("GET /v1/flipboard/negativePreferences") } } }
        await { !HomeSections.isOnHome(feed) }
    }
}
