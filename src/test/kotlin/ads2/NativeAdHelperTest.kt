package ads2

import android.widget.TextView
import flipboard.gui.section.SectionPagerAdapter
import flipboard.model.FeedItem
import flipboard.service.FlintOverrides
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.await
import testing.flipForwardTo
import testing.openSection
import testing.startHome
import testing.views

/** Promoted ads: Technology's ad-manager ad unit serves a custom-format ad that names a story the ad server promotes. */
@RunWith(RobolectricTestRunner::class)
class NativeAdHelperTest {
    @After
    fun noOverride() {
        FlintOverrides.adOverride = null
    }

    /** The ad server redirects to Technology's ad unit; flips on until the promoted story's page is on screen. */
    private fun promotedPage(): Pair<FeedItem, List<flipboard.gui.section.Group>> {
        FlintOverrides.adOverride = "dfp_redirect"
        startHome()
        val flip = openSection("sstream/technology").flipForwardTo { page -> page.items.any { it.isDfpCustomTemplateAd } }
        val pages = (flip.adapter as SectionPagerAdapter).getGroups().take(flip.currentPageIndex + 1)
        val promoted = pages.last().items.first { it.isDfpCustomTemplateAd }
        await { views(flip).any { it is TextView && it.isShown && it.text.toString() == promoted.title } }
        return promoted to pages
    }

    /** D.md B1: the promoted story, fetched from the ad server, gets a page of its own with the advertiser and line item. */
    @Test
    fun promotedContentAdBecomesAFeedItem() {
        val (promoted, _) = promotedPage()
        assertEquals("Circuit Weekly", promoted.advertiserName)
        assertEquals("li-technology", promoted.flintAd.lineItemId)
    }

    /** D.md B12: the promoted story carries the ad server's brand-safety keys; an item after its page that names a key word is left out. */
    @Test
    fun itemsAfterThePromotedAdAreBrandSafe() {
        val (_, pages) = promotedPage()
        val safe = FeedItem(FeedItem.TYPE_POST).apply { id = "b12-safe"; title = "A new chip for quiet laptops" }
        val unsafe = FeedItem(FeedItem.TYPE_POST).apply { id = "b12-unsafe"; title = "Disaster at the chip plant" }
        assertEquals(listOf(safe), sequenceOf(safe, unsafe).paginateItems(pages).toList())
    }
}
