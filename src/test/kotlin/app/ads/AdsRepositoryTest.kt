package app.ads

import android.view.ViewGroup
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.activities.DetailActivity
import flipboard.activities.NewsStory
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.await
import testing.next

/** D.md C1: a story opened from a section with an ad unit shows a 320x50 ad-manager banner under it; its load is logged. */
@RunWith(RobolectricTestRunner::class)
class AdsRepositoryTest {
    private val store = StandIn.server.store

    @Test
    fun detailScreenShowsTheSectionsBanner() {
        val story = NewsStory.onHome().second
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        story.performClick()
        val detail = next(DetailActivity::class.java)
        val container = detail.findViewById<ViewGroup>(R.id.detail_ad_container)
        await { container.childCount > 0 }
        val banner = container.getChildAt(0) as AdManagerAdView
        assertEquals(320, banner.adSize!!.width)
        assertEquals(50, banner.adSize!!.height)
        await {
            synchronized(store) {
                store.usageEvents.any { it["event_action"]?.asString == "inventory" && it["event_category"]?.asString == "ad" && it.getAsJsonObject("event_data")["section_id"]?.asString == "sstream/news" }
            }
        }
    }
}
