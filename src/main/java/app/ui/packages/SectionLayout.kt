package app.ui.packages

import android.graphics.Point
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.reporting.BaseSectionScrollHelper
import ads2.ActionHandler
import ads2.SectionSettings
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.space.TopicSpaceController
import observers.EmptyConsumer
import rx.LifecycleBinder
import text.StringUtils

/**
 * A section's feed as a scrolling list of package rows (the scrolling counterpart of the flipping
 * SectionView). Pull-to-refresh reloads the section; the rows follow the section's item events.
 */
class SectionLayout(
    private val activity: FlipboardActivity,
    model: SectionSettings,
    section: Section,
    navFrom: String,
    private val launchedFromOtherApp: Boolean,
    private val isInHomeCarousel: Boolean,
    private val topOffset: Int = 0,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    private val parentSection: Section? = null,
    private val subsections: List<ValidSectionLink>? = null,
    private val subsectionsBarState: TopicSpaceController.ParcelHolder? = null,
    private val navFromSection: Section? = null,
    private val navFromItem: FeedItem? = null,
    private val isLocalTv: Boolean = false,
) : BaseSectionScrollHelper(section, model, navFrom) {

    /** Told what happens to an ad row: loaded (tapped through), rendered, closed, failed. */
    interface AdEventHandler {
        fun onAdLoaded(ad: Ad)
        fun onAdRendered(ad: Ad, adView: View)
        fun onAdClosed(ad: Ad)
        fun onAdFailed(ad: Ad)
    }

    private val wrapper = ActivePageRecyclerViewWrapper(activity)

    override val rootView: View get() = wrapper

    override val recyclerView: RecyclerView get() = wrapper.recyclerView

    override val layoutManager = LinearLayoutManager(activity)

    private val usageTracker = SectionViewUsageTracker(isInHomeCarousel, parentSection, navFromSection, navFromItem)

    private lateinit var adapter: SectionFeedAdapter

    private val adManager: AdManager = AdManager.createForSection(
        section.sectionId,
        { Point(recyclerView.width, recyclerView.height) },
        { placedAd -> activity.runOnUiThread { placeAd(placedAd) } }
    )

    private val actionHandler = ActionHandler(
        activity,
        parentSection,
        section,
        onUserSelectedSubsection,
        model,
        navFromItem,
        { onMutedSourcesChanged() },
        navFrom,
        null,
    )

    /** The items of the rows now in the list. */
    override val feedItems: List<FeedItem>
        get() = if (::adapter.isInitialized) adapter.getItemsCopy().mapNotNull { (it as? FeedItemRow<*>)?.item?.legacyItem as? FeedItem } else emptyList()

    override fun createSectionState(): SectionViewUsageTracker = usageTracker

    override fun onScrollIdle() {
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return
        val visible = adapter.getItemsCopy().subList(first, last + 1)
            .mapNotNull { (it as? FeedItemRow<*>)?.item?.legacyItem as? FeedItem }
        usageTracker.trackItemsViewed(visible, section, "scroll")
    }

    override fun onCreate(savedState: Bundle?) {
        adapter = SectionFeedAdapter(
            activity,
            layoutManager,
            adManager,
            section,
            parentSection,
            subsections,
            subsectionsBarState,
            actionHandler,
            AdInteractionHandler(activity, adManager),
            section.getNglFeedConfig(),
            isInHomeCarousel,
            activity.resources.displayMetrics.widthPixels,
            activity.resources.displayMetrics.heightPixels - topOffset,
            usageTracker,
        )
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(adapter.getDividerDecoration())
        wrapper.init()
        wrapper.swipeRefreshLayout.setProgressViewOffset(false, topOffset, topOffset + activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_pull_to_refresh_offset))
        wrapper.swipeRefreshLayout.setColorSchemeResources(R.color.brand_red)
        wrapper.swipeRefreshLayout.setOnRefreshListener { FeedUpdater.updateFeed(section, false) }
        super.onCreate(savedState)

        // The rows the section already holds; a section without any is fetched.
        section.getItems().forEach { item -> item.toValidItem()?.let { adapter.insertItem(it) } }
        adapter.flushPending()

        subscriptions.add(StringUtils.observeOnMain(LifecycleBinder.bind(section.itemEventBus.events(), rootView))
            .doOnNext { event ->
                when (event) {
                    is Section.Event.FetchStarted -> {
                        wrapper.swipeRefreshLayout.isRefreshing = true
                        // A fresh fetch replaces the rows; a load-more adds to them.
                        if (!event.isLoadMore) adapter.reset()
                    }
                    is Section.Event.ItemAdded -> event.item.toValidItem()?.let { adapter.insertItem(it) }
                    is Section.Event.FetchEnded -> {
                        adapter.flushPending()
                        wrapper.swipeRefreshLayout.isRefreshing = false
                    }
                    is Section.Event.FetchFailed -> wrapper.swipeRefreshLayout.isRefreshing = false
                    else -> Unit
                }
            }
            .subscribeWith(EmptyConsumer()))

        if (section.getItems().isEmpty()) {
            FeedUpdater.updateFeed(section, false)
        }
    }

    override fun onActiveChanged(active: Boolean, fromActivityLifecycle: Boolean) {
        super.onActiveChanged(active, fromActivityLifecycle)
        wrapper.setActive(active)
    }

    /** Back from a stop, the feed is refreshed the way an automatic refresh is. */
    fun onRestart() {
        FeedUpdater.updateFeed(section, true)
    }

    private fun placeAd(placedAd: AdManager.PlacedAd) {
        adapter.placeAd(
            placedAd,
            layoutManager.findFirstVisibleItemPosition(),
            layoutManager.findLastVisibleItemPosition(),
            wrapper.floatingViewCoordinator,
        ) {
            // A brand-safety ad past its insertion range is stale; the queue is cleared for a new one.
            adManager.discardPendingAd()
        }
    }

    /** Rows of sources just muted show as hidden; in the hidden items section unmuted ones come back. */
    private fun onMutedSourcesChanged() {
        adapter.replaceWithMessage(R.string.hidden_item_text_hidden)
        adapter.restoreHiddenItems()
    }

    override fun onDestroy() {
        super.onDestroy()
        wrapper.setActive(false)
    }
}
