package home.rows

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.AbstractVideoItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** B.md B58 (no adapter or screen in the app: tested at its entry): the video home's rows show their videos and tiles; taps reach the row handler. */
@RunWith(RobolectricTestRunner::class)
class TvHomeRowsTest {
    private val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
    private val parent = FrameLayout(activity).also { activity.setContentView(it) }
    private val clicks = mutableListOf<String>()
    private val handler = object : RowEventHandler {
        override fun onItemClick(item: AbstractVideoItem<FeedItem>, sectionId: String, view: View) { clicks += "${item.title}@$sectionId" }
        override fun onSectionLinkClick(sectionLink: ValidSectionLink) { clicks += sectionLink.remoteId }
    }

    @Test
    fun rowsShowTheirTilesAndHandTapsOn() {
        val video = JsonUtils.fromJson("""{"type": "video", "id": "v1", "title": "Night trains", "duration": 125, "sourceURL": "https://example.com/v1",
            "webUrl": "https://example.com/v1", "videoUrl": "https://example.com/v1.mp4", "dateCreated": 1734997600,
            "authorSectionLink": {"remoteid": "flipboard/source/roam", "title": "Roam Journal", "feedType": "source"}}""", FeedItem::class.java)!!
            .toValidItem() as AbstractVideoItem<FeedItem>
        val carousel = CarouselViewHolder(parent, handler, RowViewType.ITEM_CAROUSEL_LARGE)
        parent.addView(carousel.itemView, 320, 200)
        carousel.bind(CarouselRow(listOf(video), "sstream/travel", RowViewType.ITEM_CAROUSEL_LARGE))
        ShadowLooper.idleMainLooper()
        val tile = (carousel.itemView as RecyclerView).getChildAt(0)
        assertEquals("02:05", tile.findViewById<TextView>(R.id.flipboard_tv_home_item_carousel_duration).text.toString())
        assertEquals("Roam Journal", tile.findViewById<TextView>(R.id.flipboard_tv_home_item_carousel_publisher_title).text.toString())
        tile.performClick()
        // A carousel draws only carousel items.
        assertThrows(IllegalArgumentException::class.java) { carousel.createItemHolder(RowViewType.SECTION_GRID_ROW, parent) }

        // Two links: the third section tile goes, the last two publisher tiles keep their places.
        val links = listOf(ValidSectionLink("sstream/news", title = "News"), ValidSectionLink("sstream/science", title = "Science"))
        val sections = SectionGridRowViewHolder(parent, handler).apply { bind(SectionGridRow(links)) }
        assertEquals(View.GONE, sections.itemView.findViewById<View>(R.id.flipboard_tv_home_section_grid_row_tile_3).visibility)
        sections.itemView.findViewById<View>(R.id.flipboard_tv_home_section_grid_row_tile_2).performClick()
        val publishers = PublisherGridRowViewHolder(parent, handler).apply { bind(PublisherGridRow(links)) }
        assertEquals(View.INVISIBLE, publishers.itemView.findViewById<View>(R.id.flipboard_tv_home_publisher_grid_row_tile_4).visibility)
        publishers.itemView.findViewById<View>(R.id.flipboard_tv_home_publisher_grid_row_tile_1).performClick()
        assertEquals(listOf("Night trains@sstream/travel", "sstream/science", "sstream/news"), clicks)
    }
}
