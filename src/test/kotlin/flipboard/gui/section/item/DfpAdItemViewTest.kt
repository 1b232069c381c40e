package flipboard.gui.section.item

import android.view.View
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.service.FlintOverrides
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import testing.await
import testing.flipForwardTo
import testing.openSection
import testing.startHome
import testing.views

/** Ad-manager banners a section feed places when the ad server redirects to the section's ad unit. */
@RunWith(RobolectricTestRunner::class)
class DfpAdItemViewTest {
    @After
    fun noOverride() {
        FlintOverrides.adOverride = null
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
