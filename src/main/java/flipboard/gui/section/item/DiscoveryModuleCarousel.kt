/*
 * Shows a discovery module's child items in a horizontally snapping carousel, with a title and an
 * optional subtitle. The constructor reads the tile spacing and tile type from styled attributes,
 * and the tile type picks the layout and edge inset. It then inflates the layout and wires the
 * decoration, snap helper and scroll listener. bindContent builds a fresh adapter, marks each
 * child with this module as its parent group and submits the list. It reports visible items once
 * after the next layout and again whenever scrolling settles while acceptsActive has set the
 * active flag.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads2.HorizontalSnapHelper
import ads2.getFlipboardActivity
import flipboard.core.R
import flipboard.gui.EdgeSpacingItemDecoration
import flipboard.model.FeedItem
import app.prefs.ViewUtils

class DiscoveryModuleCarousel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : BaseSectionItemView(context, attrs, defStyleAttr) {

    private val rootView: View
    private val recyclerView: RecyclerView
    private val titleView: TextView
    /**
     * This is nullable because the inflated layout may lack the subtitle id, and findViewById then
     * yields null.
     */
    private val subtitleView: TextView?
    private lateinit var adapterTileType: SquareTileType

    private lateinit var discoveryModuleCarouselAdapter: SectionTileAdapter
    private var items: List<FeedItem> = emptyList()

    /**
     * acceptsActive sets this flag, and it gates the impression tracking that runs when a scroll
     * ends.
     */
    private var sectionActive = false
    private val tileLayoutRes: Int
    private val tileInset: Int
    private var tileSpacing: Int

    init {
        context.obtainStyledAttributes(attrs, R.styleable.DiscoveryModuleView, 0, 0).apply {
            tileSpacing = getDimensionPixelSize(
                R.styleable.DiscoveryModuleView_tileSpacing,
                context.resources.getDimensionPixelSize(R.dimen.spacing_8)
            )

            // The default of -1 together with getOrNull means a missing or out-of-range attribute
            // value falls back to STANDARD_SQUARE.
            val tileTypeIndex = getInt(R.styleable.DiscoveryModuleView_tileType, -1)
            adapterTileType = SquareTileType.entries.getOrNull(tileTypeIndex) ?: SquareTileType.STANDARD_SQUARE

            // The TypedArray is recycled only after both attributes have been read.
            recycle()
        }

        val resources = context.resources
        with(adapterTileType) {
            // Both branches assign tileLayoutRes and tileInset, which lets these vals be
            // definitely assigned in init.
            when (this) {
                SquareTileType.STANDARD_SQUARE -> {
                    tileLayoutRes = R.layout.standard_square_discovery_module_carousel
                    tileInset = resources.getDimensionPixelOffset(R.dimen.spacing_12)
                }

                SquareTileType.TALL -> {
                    tileLayoutRes = R.layout.tall_large_aspect_discovery_module_carousel
                    tileInset = resources.getDimensionPixelOffset(R.dimen.spacing_16)
                }
            }
        }

        // Because this view is passed as the root, the layout is attached to it, and inflate
        // returns this same view.
        rootView = LayoutInflater.from(context).inflate(tileLayoutRes, this)
        recyclerView = rootView.findViewById(R.id.discovery_module_recycler_view)
        titleView = rootView.findViewById(R.id.discovery_module_title_view)
        subtitleView = rootView.findViewById(R.id.discovery_module_sub_title_view)

        recyclerView.addItemDecoration(EdgeSpacingItemDecoration(tileSpacing, tileInset))
        HorizontalSnapHelper().attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && sectionActive) {
                    trackVisibleItems()
                }
            }
        })
    }

    override fun bindContent() {
        // A new adapter is created on every bind, so it always uses the current section and tile
        // type.
        discoveryModuleCarouselAdapter = SectionTileAdapter(adapterTileType, section)
        ViewUtils.applyText(titleView, item.title)
        subtitleView?.let { ViewUtils.applyText(it, item.subtitle) }
        items = item.items ?: emptyList()
        // Every child gets this module's feedItem as its parent group before it reaches the
        // adapter.
        items.forEach { it.parentGroup = feedItem }

        discoveryModuleCarouselAdapter.submitList(items)
        recyclerView.adapter = discoveryModuleCarouselAdapter

        // Do initial track of views
        with(recyclerView) {
            // This listener removes itself before tracking, so it fires only once, after the first
            // layout that follows bind, when the layout manager can report positions.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    trackVisibleItems()
                }
            })
        }
    }

    /**
     * The result of super is ignored, and the method returns the requested state. When active, the
     * activity's section navigation is set inactive; when inactive, it is cleared.
     */
    override fun acceptsActive(active: Boolean): Boolean {
        super.acceptsActive(active)
        sectionActive = active
        val activity = getFlipboardActivity()
        if (active) {
            activity.setSectionNavigationActive(false, false)
        } else {
            activity.clearSectionNavigationActive()
        }
        return active
    }

    private fun trackVisibleItems() {
        // Tracking stops silently without a section, a usage tracker or a LinearLayoutManager.
        val section = section ?: return
        val impressionTracker = sectionViewUsageTracker ?: return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

        val itemCount = items.size
        if (itemCount == 0) return
        // Positions can be RecyclerView.NO_POSITION (-1), so both are clamped into the list. The
        // first uses a completely visible item, while the last may be partly visible. For example,
        // with 5 items, a first position of -1 and a last position of 2, the range is 0..2.
        val firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)
        val lastVisibleItemIndex = layoutManager.findLastVisibleItemPosition().coerceIn(0, itemCount - 1)

        // subList's end is exclusive, hence the +1.
        val visibleItems = items.subList(firstVisibleItemIndex, lastVisibleItemIndex + 1)

        impressionTracker.trackView(visibleItems, feedItem, section, "discovery_module_carousel")
    }
}
