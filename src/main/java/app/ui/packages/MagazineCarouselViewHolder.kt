/*
 * Shows recommended magazines as a horizontal, page-snapping carousel under fixed header texts.
 * create() builds the view tree and the init block wires the list once per holder. bind() then
 * installs an adapter for the item's section items, registers their sections with the social
 * repository and reports the package as displayed. Each time scrolling stops, the listener reports
 * the visible items to the usage tracker, reading the item saved by the last bind, so bind must
 * run before any scroll.
 */
package app.ui.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads2.ActionHandler
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import flipboard.core.R
import flipboard.gui.EdgeSpacingItemDecoration
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.MagazineListAdapter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Carousel of recommended magazines.
 *
 */
class MagazineCarouselViewHolder private constructor(
        itemView: View,
        private val sectionViewUsageTracker: SectionViewUsageTracker,
        private val actionHandler: ActionHandler
): PackageViewHolder(itemView) {

    companion object {
        fun create(
                parent: ViewGroup,
                sectionViewUsageTracker: SectionViewUsageTracker,
                actionHandler: ActionHandler): MagazineCarouselViewHolder {
            // Inflating with attachToRoot true puts the layout inside this full-width, wrap-height
            // container, which becomes the holder's itemView.
            val container = ConstraintLayout(parent.context)
            container.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            LayoutInflater.from(parent.context)
                    .inflate(R.layout.mag_rec_card_carousel_view, container, true)

            return MagazineCarouselViewHolder(container, sectionViewUsageTracker, actionHandler)
        }
    }

    /**
     * Written in bind and read by the scroll listener; reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var followDiscoveryItem: RecommendedMagazinesItem
    private val headerText: TextView = itemView.findViewById(R.id.magazine_rec_framing_header)
    private val subheaderText: TextView = itemView.findViewById(R.id.magazine_rec_framing_subheader)
    private val carouselList: RecyclerView = itemView.findViewById(R.id.magazine_carousel_list)

    /**
     * Kept as a field so the scroll listener can ask it for the visible positions.
     */
    private val layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)

    init {
        val context = itemView.context

        headerText.text = context.getString(R.string.topic_rec_card_value_prop_header)
        subheaderText.text = context.getString(R.string.magazine_recommendation_default_framing_subheader)

        // Snaps the list so it settles on one magazine after each fling.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(carouselList)
        carouselList.layoutManager = layoutManager
        val edgeSpacing = context.resources.getDimensionPixelSize(R.dimen.spacing_24)
        carouselList.addItemDecoration(EdgeSpacingItemDecoration(edgeSpacing))
        with(carouselList) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Reporting only on idle sends one batch per finished scroll instead of one
                    // per scrolled frame.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        val sectionItems = followDiscoveryItem.sectionItems
                        val numItems = sectionItems.size
                        // Clamping turns RecyclerView.NO_POSITION (-1) or a stale position into a
                        // valid index: with 5 items, -1 becomes 0 and 7 becomes 4.
                        val firstItemPosition = this@MagazineCarouselViewHolder.layoutManager.findFirstVisibleItemPosition().coerceIn(0, numItems - 1)
                        val lastItemPosition = this@MagazineCarouselViewHolder.layoutManager.findLastVisibleItemPosition().coerceIn(0, numItems - 1)

                        // subList's end is exclusive, hence the +1: visible positions 2 to 3 give
                        // subList(2, 4), two magazines.
                        sectionViewUsageTracker.trackVisibleItems(sectionItems.subList(firstItemPosition, lastItemPosition + 1).map { it.item.feedItem as FeedItem },
                                followDiscoveryItem.franchiseItem.feedItem as FeedItem)
                    }
                }
            })
        }
    }

    /**
     * Items whose section or socialId is null are dropped; the rest are keyed by socialId, and
     * when two share an id the later item wins.
     */
    private fun syncSocialIds(feedItems: List<SectionPackageItem>) {
        FlipboardManager.instance.socialRepository.addItems(feedItems
                .map { it.item.feedItem as FeedItem }
                .filter { it.section?.socialId != null }
                .associateBy { it.section!!.socialId!! }
        )
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val magazineRecs = packageItem as RecommendedMagazinesItem
        followDiscoveryItem = magazineRecs
        val sectionItems = magazineRecs.sectionItems

        // A new adapter is made on each bind, so a recycled holder never shows the previous item's
        // magazines.
        carouselList.adapter = MagazineListAdapter(section, actionHandler, sectionItems)

        syncSocialIds(sectionItems)

        // Passes the franchise item's itemInsertIndex as the package's position in the feed.
        sectionViewUsageTracker.trackPackageDisplayed(section, magazineRecs.franchiseItem.feedItem as FeedItem, "pageboxCarousel",
                "recommended_topic_magazines", (magazineRecs.franchiseItem.feedItem as FeedItem).itemInsertIndex)
    }
}
