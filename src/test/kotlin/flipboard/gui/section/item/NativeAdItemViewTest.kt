package flipboard.gui.section.item

import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.service.FlintOverrides
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testing.StandIn
import testing.await
import testing.flipForwardTo
import testing.openSection
import testing.startHome
import testing.views

/** Ad-manager ads (native ads and banners) a section feed places when the ad server redirects to the section's ad unit. */
@RunWith(RobolectricTestRunner::class)
class NativeAdItemViewTest {
    @After
    fun noOverride() {
        FlintOverrides.adOverride = null
    }

    /** B.md B52: the ad server redirects to News's ad unit; the native ad it loads gets its page and shows its headline. */
    @Test
    fun nativeAdShowsItsHeadline() {
        FlintOverrides.adOverride = "dfp_redirect"
        startHome()
        val flip = openSection("sstream/news").flipForwardTo { page -> page.items.any { it.isNativeAd } }
        await { views(flip).any { it is TextView && it.isShown && it.text.toString() == "/6499/news" } }
    }

    /** D.md A2: the native ad placed on its page starts an Open Measurement session for the view that draws it. */
    @Test
    fun placedNativeAdStartsItsViewabilitySession() {
        FlintOverrides.adOverride = "dfp_redirect"
        startHome()
        openSection("sstream/news").flipForwardTo { page -> page.items.any { it.isNativeAd } }
        await { ShadowLog.getLogsForTag("AdViewabilitySession").any { it.msg == "start display (ConstructedNativeAdView)" } }
    }

    /** B.md B51: Photography's ad unit serves a banner; its page shows the banner view at its size and counts its impression. */
    @Test
    fun adManagerBannerGetsItsPage() {
        FlintOverrides.adOverride = "dfp_redirect"
        startHome()
        val flip = openSection("sstream/photography").flipForwardTo { page -> page.items.any { it.isMraidAdx } }
        await {
            views(flip).any {
                it is AdManagerAdView && it.isShown && it.adSize.toString() == "300x250" && (it.parent as View).javaClass.simpleName == "DfpAdItemView"
            }
        }
        val queryId = synchronized(StandIn.server.store) { StandIn.server.store.adQueries.last { it["feed_id"] == "sstream/photography" }["query_id"] }
        await { synchronized(StandIn.server.store) { "flint/track?event=impression&query_id=$queryId" in StandIn.server.store.trackedUrls } }
    }
}
