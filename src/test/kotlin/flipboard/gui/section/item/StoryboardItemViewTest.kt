package flipboard.gui.section.item

import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import testing.await
import testing.flipToCard
import testing.openSection
import testing.views

/** B.md B44: a storyboard shows its stories side by side in a carousel; swiping between them is logged with the page reached. */
@RunWith(RobolectricTestRunner::class)
class StoryboardItemViewTest {
    @Test
    fun storyboardSwipesThroughItsStories() {
        val store = StandIn.server.store
        val card = openSection("sstream/weekend").flipToCard("weekend-4") as StoryboardItemView
        val titles = views(card).filter { it.id == R.id.item_post_title }.map { (it as TextView).text.toString() }
        assertEquals(listOf("Day one: the ridge walk", "Day two: breakfast by the lake"), titles)
        val pager = views(card).filterIsInstance<ViewPager>().single()
        pager.currentItem = 1
        pager.currentItem = 0
        await {
            synchronized(store) {
                store.usageEvents.any { it["event_action"]?.asString == "swipe" && it.getAsJsonObject("event_data")["page_num"]?.asInt == 0 }
            }
        }
    }
}
