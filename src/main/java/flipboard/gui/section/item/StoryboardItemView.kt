/*
 * Shows a storyboard feed item as a horizontal carousel of its child items and companion ads, over
 * a panning background image. bind turns the item into a flat list of StoryboardCarouselItem
 * entries and hands it to its own CarouselView, which calls back into createItemView for each
 * entry. Page-change callbacks move the background, switch each page's active state, and record
 * usage and ad metrics. setPageActive brackets an active period: it starts a timer and an ad-cache
 * subscription, and on deactivation it reports them with the items logged in between. setViewFlags
 * and setListeners fill lateinit fields, so they must run before views are created or pages
 * change.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import activation.ActivationListener
import ads.NativeAd
import text.clamp
import text.StringUtils.isNotEmpty
import text.observeOnMain as observeOnMainThread
import flipboard.app.flipping.FlipManager
import flipboard.core.R
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselPageCallback
import flipboard.gui.section.SectionPagerAdapter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.atomic.AtomicInteger
import rx.bindToLifecycle

class StoryboardItemView(context: Context) : FrameLayout(context), FeedItemView,
        CarouselView.CarouselViewAdapter<StoryboardItemView.StoryboardCarouselItem>,
        ViewPager.OnPageChangeListener, ActivationListener {

    /**
     * Holds either a FeedItem or an Ad, never both. For each page of a multi-page item, index
     * counts up from carouselIndex, which this class never reassigns from 0. Every other entry
     * gets carouselIndex itself.
     */
    class StoryboardCarouselItem {
        private val item: FeedItem?
        private val ad: Ad?
        private var index: Int

        constructor(item: FeedItem, index: Int) {
            this.item = item
            this.ad = null
            this.index = index
        }

        constructor(ad: Ad, index: Int) {
            this.item = null
            this.ad = ad
            this.index = index
        }

        fun getIndex(): Int {
            return index
        }

        fun getAd(): Ad? {
            return ad
        }

        fun getItem(): FeedItem? {
            return item
        }
    }

    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    var feedItem: FeedItem? = null

    private val carouselView by bindView<CarouselView>(R.id.carousel_view)
    private val panningBackgroundImageView by bindView<PanningImageView>(R.id.panning_background_image)
    private lateinit var carouselItems: List<StoryboardCarouselItem>
    private lateinit var section: Section
    private var parentSection: Section? = null
    private lateinit var storyBoardViewFlags: SectionPagerAdapter.ItemViewFlags
    private lateinit var storyBoardClickListener: View.OnClickListener
    /**
     * The pixel offset from the previous onPageScrolled call, kept so each call can pan the
     * background by the change alone.
     */
    private var lastPositionOffsetPixels: Int = 0
    private var carouselIndex: Int = 0
    /**
     * Set to -1 while inactive; setPageActive only logs a duration when this is positive.
     */
    private var activeStartTime: Long = -1
    /**
     * Carousel positions of the first and last page of a multi-page item. Both stay -1 when there
     * is none, and computeOffsetFraction uses them to slide the background.
     */
    private var firstPageIndex = -1
    private var lastPageIndex = -1
    /**
     * Stays -1 until the first onPageSelected, and setPageActive skips all per-page work until
     * then.
     */
    private var currentPosition = -1
    private var verificationSession: NativeAd? = null
    private val impressionCount = AtomicInteger(0) //counts ad impressions while the page is active
    private var impressionSubscription: Disposable? = null
    private lateinit var onHorizontalPageChange: () -> Unit
    private val loggedItems = ArrayList<FeedItem>() //items whose display metric was logged while active

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard, this)
    }

    // Counts the carousel items in front of the child item at adIndex

    private fun countItemsBefore(adIndex: Int, storyBoardCarouselItemList: List<StoryboardCarouselItem>): Int {
        // adIndex indexes feedItem.items, which buildCarouselItems may already have replaced with
        // the filtered list. Example: children [A, B, C] with adIndex 1 gives B, and takeWhile
        // stops at B's first entry and yields 1. If the child has no entry, the whole list is
        // counted and the ad goes at the end.
        val itemInFront = feedItem?.items?.get(adIndex)
        // return number of items in front of the given item
        return storyBoardCarouselItemList.takeWhile { it.getItem() != itemInFront }.count()
    }

    /**
     * Builds the entry list that bind passes to the carousel. Items come first, in child order,
     * and companion ads are then inserted among them.
     */
    private fun buildCarouselItems(storyboardItem: FeedItem): List<StoryboardCarouselItem> {
        val storyboardCarouselItemList = mutableListOf<StoryboardCarouselItem>()

        // if the item does not have a flint ad, hidden child items are filtered out
        if (storyboardItem.flintAd == null) {
            var childItems = storyboardItem.items?.filter { !FlipboardManager.instance.user.isItemHidden(it, false) }
                    ?: emptyList()
            // Keeps the carousel from being empty when every child is hidden. It falls back to the
            // first original child, or to a new FeedItem("status") if there are no children at
            // all.
            if (childItems.isEmpty()) {
                childItems = listOf(storyboardItem.items?.firstOrNull() ?: FeedItem("status"))
            }

            // This replaces the item's own child list, so later reads of items see the filtered
            // list.
            storyboardItem.items = childItems
        }

        storyboardItem.items?.forEach { feedItem ->
            feedItem.parentGroup = this@StoryboardItemView.feedItem
            // Expands a multi-page item into one entry per page. Example: span 3 with 2 entries
            // already present adds pages 0, 1 and 2 at positions 2 to 4, so firstPageIndex is 2
            // and lastPageIndex is 4.
            if (feedItem.multiPageSpan > 0) {
                var currentIndex = carouselIndex
                var span = feedItem.multiPageSpan
                while (span-- > 0) {
                    if (currentIndex == carouselIndex) {
                        firstPageIndex = storyboardCarouselItemList.size
                    }
                    lastPageIndex = storyboardCarouselItemList.size
                    storyboardCarouselItemList.add(StoryboardCarouselItem(feedItem, currentIndex++))
                }
            } else {
                storyboardCarouselItemList.add(StoryboardCarouselItem(feedItem, carouselIndex))
            }
        }

        // Companion ads of the flint ad are inserted into the carousel
        storyboardItem.flintAd?.companion_ads?.forEach { ads ->
            if ((ads.index >= 0 || ads.index == -3) && ads.companion_ad != null) {
                val itemIndex = if (ads.index >= 0) countItemsBefore(ads.index, storyboardCarouselItemList) else storyboardCarouselItemList.size
                storyboardCarouselItemList.add(itemIndex, StoryboardCarouselItem(ads.companion_ad, carouselIndex))
            }
        }
        return storyboardCarouselItemList
    }

    override fun setTopOffset(topOffset: Int) = false

    /**
     * Returns the requested state. The active branch needs currentPosition, so nothing per-page
     * starts before a page has been selected.
     */
    override fun setPageActive(active: Boolean): Boolean {
        if (currentPosition >= 0) {
            val currentView = carouselView.getViewAt(currentPosition)
            if (active) {
                activeStartTime = SystemClock.elapsedRealtime()
                trackPageImpressions(currentPosition)

                if (currentView is OverlayTileView) { // first slide is a panning image tile
                    panningBackgroundImageView.animateToEdge()
                }
                if (currentView is CarouselPageCallback) {
                    currentView.setCarouselPageActive(true)
                }

                //monitor for ad impressions during active period
                impressionCount.set(0)
                // in doOnNext below, check to see if new ad is the same as ours
                impressionSubscription = AdManager.adCache
                        .events()
                        .doOnNext {
                            // The check uses identity, so only events carrying this exact flint ad
                            // object are counted.
                            if (it === feedItem?.flintAd) {
                                impressionCount.incrementAndGet()
                            }
                        }.subscribe()
            } else {
                if (feedItem != null) {
                    val viewableImpressions = feedItem?.metricValues?.viewed
                    if (viewableImpressions != null && activeStartTime > 0) {
                        // Reports the viewed metric with the active time in milliseconds, the
                        // number of distinct items logged, and the impression count, passed as
                        // null when it is zero.
                        AdManager.logAdMetricWithValues(viewableImpressions, SystemClock.elapsedRealtime() - activeStartTime, loggedItems.size, impressionCount.get().takeUnless { it == 0 }, false)
                    }
                    activeStartTime = -1
                    if (currentView is OverlayTileView) {
                        panningBackgroundImageView.cancelAnimation()
                    }
                    if (currentView is CarouselPageCallback) {
                        currentView.setCarouselPageActive(false)
                    }
                    impressionSubscription?.dispose()
                    impressionSubscription = null
                    loggedItems.clear()
                }
            }
        }
        if (active) {
            // The session is started on each activation. On deactivation it is paused, and
            // updateVerification then releases and replaces it whenever the ad has scripts.
            verificationSession?.start()
        } else {
            verificationSession?.pause()
            updateVerification()
        }

        return active
    }

    /**
     * Only the first page of a multi-page item (index equal to carouselIndex) is tracked, so
     * swiping across its pages doesn't log it again. Ad entries have no item and are skipped, and
     * an album logs each of its children.
     */
    private fun trackPageImpressions(position: Int) {
        val index = carouselItems[position].getIndex()
        val item = carouselItems[position].getItem()
        if (item != null && index == carouselIndex) {
            item.parentGroup?.let {
                sectionViewUsageTracker?.trackView(listOf(item), it, section, "story_board")
            }
            if (item.isAlbum) {
                item.items?.forEach {
                    logDisplayMetric(it)
                }
            } else {
                logDisplayMetric(item)
            }
        }
    }

    /**
     * The metric is sent on every call, but loggedItems holds each item once, so the count
     * reported on deactivation is of distinct items.
     */
    private fun logDisplayMetric(item: FeedItem) {
        item.metricValues?.display?.let {
            AdManager.logSimpleAdMetric(it, null, false, false)
            if (!loggedItems.contains(item)) loggedItems.add(item)
        }
    }

    /**
     * Skips ads already marked as logged; any ad with an impression value is logged on each
     * selection until impressionLogged is set.
     */
    private fun trackAdImpression(position: Int) {
        val ad = carouselItems[position].getAd()
        if (ad != null && ad.impressionValue != null && !ad.impressionLogged) {
            AdManager.logAdImpression(ad.impressionValue, AdManager.AdEventType.IMPRESSION, ad.impression_tracking_urls, ad, null)
        }
    }

    /**
     * The first call only records the position. After that, the page callbacks, usage event and
     * horizontal-change listener fire only when the selected entry holds a different FeedItem.
     */
    override fun onPageSelected(position: Int) {
        if (carouselView.viewCount > 0 && currentPosition >= 0) {
            val oldItem = carouselView.getViewAt(currentPosition)
            val newItem = carouselView.getViewAt(position)
            run selection@{
                if (position != currentPosition) {
                    // Compares by identity, and pages of one multi-page item share a FeedItem. Two
                    // ad entries both return null, so they also count as the same item and only
                    // the OverlayTileView toggling below runs.
                    if (carouselItems[currentPosition].getItem() !== carouselItems[position].getItem()) {
                        if (newItem is CarouselPageCallback) {
                            newItem.setCarouselPageActive(true)
                        }
                        if (oldItem is CarouselPageCallback) {
                            oldItem.setCarouselPageActive(false)
                        }

                        trackPageImpressions(position)
                        val event = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        event.set(UsageEvent.CommonEventData.nav_from, feedItem?.findAdditionalUsage()?.get("franchise_source"))
                        event.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                        event.set(UsageEvent.CommonEventData.page_num, position)
                        event.submit()

                        // onHorizontalPageChange is lateinit, so setListeners must have been
                        // called before the first real page change.
                        onHorizontalPageChange()
                        return@selection
                    }
                }
                if (position != currentPosition) {
                    if (oldItem is OverlayTileView) {
                        oldItem.setCarouselPageActive(false)
                    }
                    if (newItem is OverlayTileView) {
                        newItem.setCarouselPageActive(true)
                    }
                }
            }
            // Runs on every selection, including a reselection of the same position.
            trackAdImpression(position)
        }
        currentPosition = position
    }

    /**
     * Example with pages 2 to 4: at 1.5 the fraction is 0.5, shifting the background half a width
     * right. At 4.25 it is -0.25. Between 2 and 4 the background stays in place and is panned by
     * the pixel delta, and it animates to its edge once the offset settles at 0.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val pixelOffset = positionOffsetPixels - lastPositionOffsetPixels
        val offsetFraction = computeOffsetFraction(position + positionOffset)
        panningBackgroundImageView.cancelAnimation()
        panningBackgroundImageView.translationX = offsetFraction * measuredWidth
        if (offsetFraction == 0f) {
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.animateToEdge()
            } else {
                panningBackgroundImageView.cancelAnimation()
                panningBackgroundImageView.panBy(pixelOffset)
            }
        }
        lastPositionOffsetPixels = positionOffsetPixels
    }

    /**
     * Returns a value from -1 to 1. With no multi-page item both bounds are -1, so position 0
     * yields -1 and the background sits one full width to the left.
     */
    private fun computeOffsetFraction(absolutePosition: Float): Float {
        if (absolutePosition < firstPageIndex) {
            return clamp(firstPageIndex - absolutePosition, 0f, 1f)
        } else if (absolutePosition > lastPageIndex) {
            return clamp(lastPageIndex - absolutePosition, -1f, 0f)
        }
        return 0f
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun getView() = this

    /**
     * The adapter and listener are set before setItems, and carouselItems is assigned first
     * because createItemView and the page callbacks index into it.
     */
    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.feedItem = item
        this.parentSection = parentSection
        this.section = section
        carouselView.viewAdapter = this
        carouselView.setOnPageChangeListener(this)
        carouselItems = buildCarouselItems(item)
        carouselView.setItems(carouselItems)
        val customizations = item.items?.firstOrNull()?.customizer?.customizations
        // The arrow hint needs more than one entry and no opt-out on the first child's customizer.
        if (carouselItems.size > 1 && customizations?.storyboardArrowHintDisabled != true) {
            carouselView.showArrowHint()
        }
        carouselView.bindSection(section, item)
        if (item.flintAd != null) {
            carouselView.prepareAd()
        }

        updateVerification()
    }

    override fun isCollapsible() = false

    /**
     * Every entry reports the same type, and createItemView ignores convertView and builds a fresh
     * view on each call.
     */
    override fun getItemViewType(item: StoryboardCarouselItem, position: Int) = 0

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Both subscriptions are tied to this view's lifecycle. A flip start stops the background
        // animation, and any item feedback event marks the carousel dirty; createItemView checks
        // the hidden state again whenever it builds a view.
        FlipManager.flipEvents()
                .filter {
                    it.state == FlipManager.FlipState.FLIP_STARTED
                }
                .observeOnMainThread()
                .doOnNext {
                    panningBackgroundImageView.cancelAnimation()
                }
                .bindToLifecycle(this)
                .subscribe()

        FlipboardManager.instance.user.itemFeedbackEvents
                .events()
                .bindToLifecycle(this)
                .subscribe {
                    carouselView.setDirty(true)
                }
    }

    /**
     * The checks run in order: a hidden item first, then a multi-page item, then an image with
     * overlay customizations, then the standard section item view. Entries with no FeedItem are
     * built as ads.
     */
    override fun createItemView(storyBoardCarouselItem: StoryboardCarouselItem, position: Int, convertView: View?, parent: ViewGroup): View {
        val feedItem = storyBoardCarouselItem.getItem()
        val index = storyBoardCarouselItem.getIndex()
        val ad = storyBoardCarouselItem.getAd()
        if (feedItem != null) {
            // If the item is hidden, use the flagged item view with the removed notice
            if (FlipboardManager.instance.user.isItemHidden(feedItem, false)) {
                val layoutId = R.layout.flagged_item
                val carouselPackageItem = InflatedItemView(context, this, layoutId)
                ((carouselPackageItem.view.findViewById<View>(R.id.removed_text)) as FLTextIntf).text = resources.getString(R.string.story_hidden_label_title)
                val itemView = carouselPackageItem.view

                itemView.setOnClickListener(storyBoardClickListener)
                return itemView
            } else if (feedItem.isMultiPage) {
                // Only page 0 sets the background image, so the image comes from the multi-page
                // item itself.
                if (index == 0) {
                    panningBackgroundImageView.setImage(feedItem.image)
                }
                return OverlayTileView(context).apply {
                    // The tile gets the carousel header height and the rest of the parent's
                    // measured height.
                    setLayoutHeights(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                    setIndex(index)
                    bind(parentSection, section, feedItem)
                }
            } else if (feedItem.isImage && isNotEmpty(feedItem.overlayCustomizations)) {
                return OverlayTileView(context).apply {
                    setLayoutHeights(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                    setIndex(index)
                    bind(parentSection, section, feedItem)
                }
            } else {
                // Create normally from SectionPagerAdapter
                val itemView = SectionPagerAdapter.createItemView(LayoutInflater.from(context), parent, section, null, feedItem, false, storyBoardViewFlags, true, false, storyBoardClickListener, { }, false, sectionViewUsageTracker)

                itemView.bind(parentSection, section, feedItem)
                itemView.view.setOnClickListener(storyBoardClickListener)
                itemView.setTopOffset(carouselView.headerHeight)
                return itemView.view
            }
        }

        //create ad as carousel item
        val itemView = View.inflate(context, R.layout.item_ad, null) as AdItemView
        // The asset is chosen for this view's current width and height.
        val pa = AdManager.PlacedAd(ad, ad?.getBestAssetToDisplay(width, height, false))
        itemView.bindAd(section, pa)
        itemView.bind(parentSection, section, ad?.item)

        return itemView
    }

    /**
     * Must be called before createItemView reaches the standard item branch, which reads these
     * lateinit flags.
     */
    fun setViewFlags(itemViewFlags: SectionPagerAdapter.ItemViewFlags) {
        storyBoardViewFlags = itemViewFlags
    }

    /**
     * Replaces the session only when the flint ad has verification scripts. Otherwise any existing
     * session is left as it is, neither released nor recreated.
     */
    fun updateVerification() {
        val ad = feedItem?.flintAd
        val scripts = ad?.vendor_verification_scripts

        if (scripts != null) {
            verificationSession?.release()
            verificationSession = NativeAd.create(this, context, scripts)
        }
    }

    /**
     * Both targets are lateinit. The click listener is used by createItemView, and the page-change
     * callback by onPageSelected.
     */
    fun setListeners(onClickListener: OnClickListener, onHorizontalPageChange: () -> Unit) {
        this@StoryboardItemView.storyBoardClickListener = onClickListener
        this@StoryboardItemView.onHorizontalPageChange = onHorizontalPageChange
    }
}
