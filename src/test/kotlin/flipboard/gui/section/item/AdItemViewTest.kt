package flipboard.gui.section.item

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import flipboard.core.R
import flipboard.service.FlintOverrides
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.await
import testing.flipForwardTo
import testing.openSection
import testing.startHome
import testing.views

/** An image ad a section feed places, asked of the stand-in ad server through the developer's ad override. */
@RunWith(RobolectricTestRunner::class)
class AdItemViewTest {
    private val store = StandIn.server.store
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun noOverride() {
        FlintOverrides.adOverride = null
    }

    private fun queryId(feedId: String) = synchronized(store) { store.adQueries.last { it["feed_id"] == feedId }["query_id"] }

    private fun tracked(event: String, queryId: String?) = synchronized(store) { "flint/track?event=$event&query_id=$queryId" in store.trackedUrls }

    private fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** B.md B50: a full-page image ad takes its own page; a tap outside its hot spot does nothing, one inside opens its URL and counts the click. */
    @Test
    fun imageAdHotSpotOpensItsUrl() {
        FlintOverrides.adOverride = "image"
        startHome()
        val flip = openSection("sstream/travel").flipForwardTo { it.ad != null }
        val queryId = queryId("sstream/travel")
        await { tracked("impression", queryId) }
        val ad = views(flip).filterIsInstance<AdItemView>().single { it.isShown }
        await { ad.width > 0 }
        // The ad's image fills the page.
        assertEquals(ad.width, ad.findViewById<View>(R.id.image).width)
        tap(ad, 1f, 1f)
        assertTrue(!tracked("click", queryId))
        tap(ad, ad.width / 2f, ad.height / 2f)
        await { tracked("click", queryId) }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("https://roamjournal.example/travel/night-trains-make-a-comeback-in-europe", opened.getStringExtra("detail_open_url"))
    }
}
