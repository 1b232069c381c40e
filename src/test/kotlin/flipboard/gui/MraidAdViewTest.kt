package flipboard.gui

import android.content.Intent
import android.widget.FrameLayout
import flipboard.gui.section.item.MraidAdItemViewTest
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.StandIn
import testing.await
import testing.openSection
import testing.startHome
import testing.views

/**
 * B.md B11 at its entry (its one creator, the list feed's ad row, gets no ad: nothing asks that feed's ad manager for
 * one): the MRAID ad view shows the first ad bound to it, sized as the ad asks, and logs the click before a native action.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MraidAdItemViewTest.BridgeRecordingWebView::class])
class MraidAdViewTest {
    private val store = StandIn.server.store

    @After
    fun forgetBridges() = MraidAdItemViewTest.bridges.clear()

    private fun mraidAd(script: String, queryId: String) = FeedItem("mraid").apply {
        this.script = script
        size = DfpAdSize().apply { width = 300; height = 250 }
        clickTrackingUrls = listOf("${StandIn.server.baseUrl}flint/track?event=click&query_id=$queryId")
    }

    @Test
    fun mraidAdShowsTheFirstAdBoundAndLogsItsClickBeforeDialing() {
        startHome()
        val activity = openSection("sstream/travel")
        val adView = MraidAdView(activity, null)
        activity.addContentView(adView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        adView.setAd(mraidAd("<div>Sponsored: Night trains</div>", "b11"))
        adView.setAd(mraidAd("<div>Sponsored: another</div>", "b11-later"))
        val mraid = views(adView).filterIsInstance<flipboard.mraid.MraidView>().single()
        val shown = shadowOf(mraid.webView).lastLoadDataWithBaseURL.data
        assertTrue(shown, "Night trains" in shown && "another" !in shown)
        assertEquals(mraid.layoutParams.width, (300 * activity.resources.displayMetrics.density).toInt())

        val bridge = MraidAdItemViewTest.bridges.last()
        bridge.javaClass.methods.first { it.name == "open" }.apply { isAccessible = true }.invoke(bridge, "tel:5550100")
        await { synchronized(store) { "flint/track?event=click&query_id=b11" in store.trackedUrls } }
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        assertEquals(listOf("tel:5550100"), started.filter { it.action == Intent.ACTION_DIAL }.map { it.dataString })
    }
}
