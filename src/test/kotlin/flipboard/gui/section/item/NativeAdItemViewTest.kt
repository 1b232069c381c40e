package flipboard.gui.section.item

import android.widget.TextView
import flipboard.service.FlintOverrides
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testing.await
import testing.flipForwardTo
import testing.openSection
import testing.startHome
import testing.views

/** Ad-manager ads a section feed places when the ad server redirects to the section's ad unit. */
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
}
