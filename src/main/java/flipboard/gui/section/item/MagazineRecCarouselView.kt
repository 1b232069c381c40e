/*
 * Shows a horizontal carousel of recommended magazines built from the child items of one feed
 * item, under a fixed header and subheader. `bind` stores the item and section and registers the
 * children with the commentary fetcher by social id. It then installs a new adapter and attaches
 * the snap helper and edge spacing only once. When a scroll comes to rest, the listener sends the
 * currently visible children to the usage tracker. `setActive` reports the carousel and turns host
 * swiping off while active. Because `feedItem` and `section` are lateinit, `bind` must run before
 * any scroll settles or `setActive` is called.
 */
package flipboard.gui.section.item

import activation.ActivationListener
import ads2.getFlipboardActivity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import flipboard.core.R
import flipboard.gui.EdgeSpacingItemDecoration
import flipboard.gui.FLTextView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

class MagazineRecCarouselView(context: Context) : ConstraintLayout(context), FeedItemView, ActivationListener {
    private val rootView: View = LayoutInflater.from(context).inflate(R.layout.mag_rec_card_carousel_view, this)

    private val headerView: FLTextView = rootView.findViewById(R.id.magazine_rec_framing_header)
    private val subheaderView: FLTextView = rootView.findViewById(R.id.magazine_rec_framing_subheader)
    private val carouselView: RecyclerView = rootView.findViewById(R.id.magazine_carousel_list)
    private val layoutManager: LinearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    /**
     * When left null, no tracking calls are made from scrolling or activation.
     */
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    // FeedItemView methods
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    override fun getItem(): FeedItem = feedItem
    override fun getView(): View = this

    init {
        carouselView.layoutManager = layoutManager
        carouselView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // A feed item without children tracks nothing.
                    feedItem.items?.let { itemsList ->
                        layoutManager.run {
                            val lastIndex = itemsList.size - 1
                            // Positions are clamped into the list's index range, so a no-position
                            // result of -1 becomes 0; with 5 items and positions 1 to 3 visible,
                            // low is 1 and high is 3.
                            val low = findFirstVisibleItemPosition().coerceIn(0, lastIndex)
                            val high = findLastVisibleItemPosition().coerceIn(0, lastIndex)

                            // `subList` excludes its end index, so `high + 1` is needed to include
                            // the last visible item; for 1 and 3 this yields items 1, 2 and 3.
                            val visibleItems = itemsList.subList(low, high + 1)
                            sectionViewUsageTracker?.trackCarouselItems(visibleItems, feedItem)
                        }
                    }
                }
            }
        })
    }

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun isCollapsible(): Boolean = false

    /**
     * Returns the value it was given unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            sectionViewUsageTracker?.trackPageboxCarousel(section, feedItem, "pageboxCarousel",
                "recommended_topic_magazines", feedItem.itemInsertIndex)
            // Host activity swiping stays off while this carousel is active and is restored by
            // `resumeSwipe` once it is inactive.
            getFlipboardActivity(this).setSwipeEnabled(false, false)
        } else {
            getFlipboardActivity(this).resumeSwipe()
        }
        return active
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.feedItem = item
        this.section = section
        headerView.text = context.getString(R.string.topic_rec_card_value_prop_header)
        subheaderView.text = context.getString(R.string.magazine_recommendation_default_framing_subheader)

        val snapHelper = LinearSnapHelper()

        // Runs before the adapter is set, so the fetcher knows the children by social id.
        feedItem.items?.let {
            indexBySocialId(it)
        }
        val magazines: List<FeedItem> = feedItem.items ?: emptyList()

        // A fresh adapter replaces any earlier one on each bind; missing children give an empty
        // carousel.
        carouselView.adapter = SectionItemAdapter(section, magazines)
        // Attaching a snap helper sets the fling listener, and attaching a second one would throw,
        // so a rebind skips this step.
        if (carouselView.onFlingListener == null) snapHelper.attachToRecyclerView(carouselView)
        // Checked so that repeated binds do not stack spacing decorations.
        if (carouselView.itemDecorationCount == 0) carouselView.addItemDecoration(EdgeSpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.spacing_24)))
    }

    /**
     * Passes the items that link to a section with a social id to the commentary fetcher, keyed by that id.
     */
    private fun indexBySocialId(feedItems: List<FeedItem>) {
        val fetcher = FlipboardManager.instance.commentaryFetcher
        // Items whose section or social id is null are filtered out first, so the `!!` cannot
        // fail; when two items share an id, the later one wins in the map.
        val items = feedItems.filter { it.section?.socialId != null }.associateBy { it.section!!.socialId!! }
        fetcher.updateFeedItemsBySocialId(items)
    }
}
