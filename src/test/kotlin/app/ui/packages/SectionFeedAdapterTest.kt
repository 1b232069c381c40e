package app.ui.packages

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testing.await
import testing.openSection
import testing.views

/**
 * C.md J22: a package opens in the list layout: its cover header, then a row for each item (post, video, status,
 * recommended topics, recommended magazines) and the end-of-feed row; a post without a title gets no row. A tap on a post row opens it.
 */
@RunWith(RobolectricTestRunner::class)
class SectionFeedAdapterTest {
    @Test
    fun packageFeedShowsARowPerItemAndOpensATappedPost() {
        val activity = openSection("flipboard/list%2Fpackage%2Fweekend-picks")
        var list: RecyclerView? = null
        await {
            list = views(activity.window.decorView).filterIsInstance<RecyclerView>().firstOrNull { it.adapter is SectionFeedAdapter }
            (list?.adapter?.itemCount ?: 0) >= 7
        }
        val rows = (0 until list!!.adapter!!.itemCount).map { position ->
            list!!.scrollToPosition(position)
            ShadowLooper.idleMainLooper()
            list!!.findViewHolderForAdapterPosition(position)!!
        }
        assertEquals(listOf(PackageHeaderViewHolder::class, PackageItemGenericViewHolder::class, VideoRowViewHolder::class,
            StatusItemViewHolder::class, FollowDiscoveryViewHolder::class, MagazineCarouselViewHolder::class, PackageActionsViewHolder::class), rows.map { it::class })
        fun text(row: Int, id: Int) = rows[row].itemView.findViewById<TextView>(id).text.toString()
        assertEquals("Weekend picks", text(0, R.id.package_header_title))
        assertEquals("A slow morning at the flower market", text(1, R.id.package_item_generic_title))
        assertEquals("Knife skills in five minutes", text(2, R.id.package_item_video_title))
        assertEquals("Lena Brooks: Tell us your favourite weekend ritual.", text(3, R.id.package_item_status_text))
        assertEquals(listOf("#Baking", "#Hiking"), views(rows[4].itemView).filter { it.id == R.id.follow_discovery_list_item_title && it.isShown }.map { (it as TextView).text.toString() })
        assertEquals(listOf("Morning Reads", "Photo Club"), views(rows[5].itemView).filter { it.id == R.id.package_franchise_carousel_item_title }.map { (it as TextView).text.toString() })

        list!!.scrollToPosition(1)
        ShadowLooper.idleMainLooper()
        list!!.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals("https://weekendpost.example/a-slow-morning-at-the-flower-market", opened.dataString)
    }
}
