package flipboard.gui.section.item

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import flipboard.mraid.MraidView
import flipboard.service.FlintOverrides
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import testing.StandIn
import testing.await
import testing.flipForwardTo
import testing.openSection
import testing.startHome
import testing.views

/**
 * A rich-media (MRAID) ad a section feed places. No script runs under Robolectric, so the test calls the ad page's
 * bridge itself, as the page's script would: once when the page has loaded, then to open the ad's link.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MraidAdItemViewTest.BridgeRecordingWebView::class])
class MraidAdItemViewTest {
    private val store = StandIn.server.store

    /** A web view that keeps the MRAID bridges handed to it, so that the test can call them as the page would. */
    @Implements(WebView::class)
    class BridgeRecordingWebView : ShadowWebView() {
        @Implementation
        override fun addJavascriptInterface(bridge: Any, name: String) {
            super.addJavascriptInterface(bridge, name)
            if (name == "FlipboardMRAIDBridge") bridges += bridge
        }
    }

    @After
    fun noOverride() {
        FlintOverrides.adOverride = null
        bridges.clear()
    }

    private fun call(bridge: Any, method: String, vararg args: Any) =
        bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)

    private fun tracked(event: String, queryId: String?) = synchronized(store) { "flint/track?event=$event&query_id=$queryId" in store.trackedUrls }

    /**
     * B.md B53, D.md J1: the MRAID ad is placed once its page has loaded and shows its creative; its link opens the story and
     * counts the click; its report button sends the chosen reason.
     */
    @Test
    fun mraidAdIsPlacedOnceLoadedAndOpensItsLink() {
        FlintOverrides.adOverride = "mraid"
        startHome()
        var loaded = false
        val flip = openSection("sstream/travel").flipForwardTo { page ->
            if (!loaded && bridges.isNotEmpty()) call(bridges.last(), "onPageLoaded").also { loaded = true }
            page.items.any { it.isMraidAd }
        }
        val ad = views(flip).filterIsInstance<MraidView>().single { it.isShown }
        assertTrue(shadowOf(ad.webView).lastLoadDataWithBaseURL.data.contains("Sponsored: "))
        val queryId = synchronized(store) { store.adQueries.last { it["feed_id"] == "sstream/travel" }["query_id"] }
        val link = "https://roamjournal.example/travel/night-trains-make-a-comeback-in-europe"
        call(bridges.last(), "open", link)
        await { tracked("click", queryId) }
        assertEquals(link, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra("detail_open_url"))

        // its report button: a reason, confirmed, reaches the server with the ad's query
        views(ad.parent as View).filterIsInstance<ImageView>().single { it.hasOnClickListeners() }.performClick()
        val reasons = ShadowDialog.getLatestDialog()
        var row: View = views(reasons.window!!.decorView).single { it is TextView && it.text == "Deceptive" }
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { synchronized(store) { store.flagged.any { it["queryId"] == queryId && it["type"] == "deceptive" } } }
    }

    companion object {
        val bridges = mutableListOf<Any>()
    }
}
