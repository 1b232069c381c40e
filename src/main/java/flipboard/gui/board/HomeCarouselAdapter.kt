package flipboard.gui.board

import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import dn.UndoMode
import flipboard.abtest.SearchTopicsOverride
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.board.SectionItem.CreatorItem
import flipboard.gui.board.SectionItem.SectionEntry as SectionCarouselPage
import flipboard.gui.board.SectionItem as CarouselPage
import flipboard.gui.lazyContextDimenPixelSize
import flipboard.io.SectionRegistry
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpaceController
import com.trello.rxlifecycle4.android.ActivityEvent
import app.prefs.isLightTheme
import ads.reporting.HomeCarouselLog
import text.clamp
import text.observeOnMain
import rx.bindToLifecycle
import ads2.SectionSettings
import ads2.logNonFatal
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * A paging adapter for the home carousel. Pages are sections shown by a [TopicSpaceController],
 * followed by a final board creation page.
 *
 * Pages are destroyed when the activity is destroyed; [destroyPages] can also be called directly.
 */
class HomeCarouselAdapter(
        private val activity: FlipboardActivity,
        private val model: SectionSettings,
        private val viewPager: ViewPager,
        private val slidingTitleLayout: SlidingTitleLayout,
        private val onScrollPositionChanged: (position: Float) -> Unit,
        private var onCreateBoardClickListener: (info: TopicInfo) -> Unit,
        private val onFlipOpenStateChanged: (open: Boolean) -> Unit
) : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleLayout.Elements {
    private val headerBottomMargin: Int by lazyContextDimenPixelSize(activity, R.dimen.home_carousel_header_bottom_margin)
    private val titleBarHeight: Int by lazyContextDimenPixelSize(activity, R.dimen.home_carousel_title_bar_height)

    /** Set once a non-empty list of sections has been applied by [setSections]. */
    private var dataLoaded = false
    /** Set when a refresh was requested before data was loaded. */
    private var refreshPending = false
    private var carouselEnabled = false

    /** The board creation page, while it is instantiated. */
    var currentCarouselPage: CreatorPageView? = null
            private set

    var currentPosition = 0
            private set

    /** The pages used by this adapter. */
    private var pages = emptyList<CarouselPage>()

    /** Ids of the favorite sections shown in the carousel. */
    private var sectionIds: List<String> = emptyList()

    /**
     * Returns the last index in the ViewPager.
     */
    fun getLastIndex() = count - 1

    /**
     * This is null when the current page is the creator page or is not instantiated.
     */
    fun getCurrentFeedItems() = getPageViewAt(currentPosition)?.feedItems

    fun getPageType(position: Int): String = when (pages[position]) {
        is CreatorItem -> "home_carousel_board_creation"
        is SectionCarouselPage -> "home_carousel_section"
    }

    fun indexOfSection(sectionId: String, logErrorIfNotFound: Boolean = true): Int {
        pages.forEachIndexed { i, page ->
            if (page is SectionCarouselPage
                    && page.section.hasSectionId(sectionId)) {
                return i
            }
        }

        // getItemPosition passes false, because a removed section is expected there.
        if (logErrorIfNotFound) logNonFatal(
                RuntimeException("Section not found in Home Carousel"),
                "Looking for section: $sectionId,\n"
                        + "Current pages in adapter: ${pages},\n"
                        + "Current pages in model: ${SectionRegistry.getPages()}"
        )

        return PagerAdapter.POSITION_NONE
    }

    fun getSectionAt(position: Int) = (pages[position] as? SectionCarouselPage)?.section

    /**
     * getOrNull returns null for an out-of-range index, unlike getSectionAt, which throws.
     */
    fun getPageViewAt(index: Int) = (pages.getOrNull(index) as? SectionCarouselPage)?.extra

    fun isLastPage(pageIndex: Int): Boolean = pageIndex == getLastIndex()

    /** The board creation page is the last page. */
    val createBoardIndex: Int get() = getLastIndex()

    fun getPresenterAt(index: Int) = getPageViewAt(index)

    fun setActive(active: Boolean) = setCarouselEnabled(active)

    /**
     * Refreshes stale sections now if data is loaded, otherwise as soon as it is.
     */
    fun applyPendingUpdate() {
        if (dataLoaded) {
            refreshStaleSections()
        }
        else {
            refreshPending = true
        }
    }

    fun setCarouselEnabled(value: Boolean) {
        carouselEnabled = value
        // Only the current page is told about the change.
        getPageViewAt(currentPosition)?.onActiveChanged(value, fromActivityLifecycle = false)
    }

    /**
     * Updates the home carousel pages to match the given list of sections (favorites).
     */
    fun setSections(sectionList: List<Section>) {
        HomeCarouselLog.d { "[setFavorites] ${sectionList.map { it.title }}" }

        val newPages = ArrayList<CarouselPage>(sectionList.size + 3)

        // Add cover stories
        val coverStories = FlipboardManager.instance.user.coverStories
        // Cover stories always take index 0, so favorites start at 1 and count is never below 2.
        newPages.add(SectionCarouselPage(0, coverStories))

        // Add favorites
        sectionList.forEach { section ->
            newPages.add(SectionCarouselPage(newPages.size, section))
        }

        // Add the final creator page
        sectionIds = sectionList.map { it.sectionId }
        newPages.add(CreatorItem(newPages.size))

        // Set new pages and refresh views to match
        pages = newPages
        HomeCarouselLog.d { "               -> $newPages" }

        // Refresh the header's titles.
        slidingTitleLayout.setElements(this)

        notifyDataSetChanged()

        // Once data is loaded, run any refresh that was requested before.
        if (sectionList.isNotEmpty()) {
            if (refreshPending) {
                refreshPending = false
                refreshStaleSections()
            }
            dataLoaded = true
        }
    }

    private var pendingRestoreState: Pair<Int, Bundle?>? = null

    fun setPendingRestoreState(state: Pair<Int, Bundle?>?) {
        pendingRestoreState = state
    }

    override fun getItemPosition(obj: Any): Int {
        // Every page view's tag is its CarouselPage, set in instantiateItem.
        val page = (obj as View).tag as CarouselPage

        // First, handle the CreatorItem
        if (page is CreatorItem) {
            // The creator page always sits last, so it moves whenever the section count changes.
            // For example, with two favorites the pages are cover, fav, fav, creator, and
            // lastIndex is 3.
            val lastIndex = getLastIndex()
            if (page.index != lastIndex) {
                HomeCarouselLog.d { "[getItemPosition] $page : ${page.index} -> $lastIndex" }
                page.index = lastIndex
                return lastIndex
            }
            else {
                HomeCarouselLog.d { "[getItemPosition] $page : UNCHANGED" }
                return POSITION_UNCHANGED
            }
        }

        // Now, take care of the section pages
        page as SectionCarouselPage

        // Does this section still exist?
        val sectionId = page.section.sectionId
        val newIndex = indexOfSection(sectionId, logErrorIfNotFound=false)
        if (newIndex == PagerAdapter.POSITION_NONE) {
            HomeCarouselLog.d { "[getItemPosition] $page : REMOVED" }
            return POSITION_NONE
        }

        // Keep the page view only if it still matches the current NGL setting
        val tsc = page.extra
        // Only a page view whose supportsUndo() equals UndoMode.UNDO.mode, and that shows the very
        // section of the current entry (not another user's of the same id), is kept. Any other
        // page falls through to POSITION_NONE, so the pager destroys it and instantiates a fresh
        // controller.
        if (tsc?.supportsUndo == UndoMode.UNDO.mode && (pages[newIndex] as SectionCarouselPage).section === page.section) {
            // Hand the page view over to the current entry for this section
            val latestPage = pages[newIndex] as SectionCarouselPage
            // setSections builds new SectionCarouselPage objects, but the view's tag still points
            // at the old one. Moving the controller onto the current entry lets getPageViewAt,
            // refreshStaleSections and destroyPages reach it.
            if (latestPage !== page) {
                latestPage.extra = page.extra
            }

            // If the indices have changed, note the new one and return it
            if (page.index != newIndex) {
                HomeCarouselLog.d { "[getItemPosition] $page : ${page.index} -> $newIndex" }
                page.index = newIndex
                return newIndex
            }

            HomeCarouselLog.d { "[getItemPosition] $page : UNCHANGED" }
            return POSITION_UNCHANGED
        }

        // The page view does not match the NGL setting or the section, so it is removed and re-created.
        HomeCarouselLog.d { "[getItemPosition] $page : REMOVED (disposing page view because NGL setting or section was changed)" }
        return POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = pages[position]
        val view: View
        when (item) {
            is CreatorItem -> {
                val page = CreatorPageView(activity, onCreateBoardClickListener)

                // The creator page's view is wrapped in a FrameLayout that carries the page tag.
                view = FrameLayout(container.context).also { layout ->
                    layout.tag = item
                    layout.addView(page.view)
                    container.addView(layout)
                }

                currentCarouselPage = page
            }
            is SectionCarouselPage -> {
                // Saved state goes only to the page at the saved position and is consumed once.
                // Pages at other positions start with null and leave it pending.
                var restoreState = pendingRestoreState
                if (restoreState != null) {
                    if (restoreState.first != position) {
                        restoreState = null
                    }
                    if (restoreState != null) {
                        pendingRestoreState = null
                    }
                }

                val controller = TopicSpaceController(
                        activity = activity,
                        model = model,
                        section = item.section,
                        navFrom = "home_carousel",
                        enabledpadPageFlipOnFirstPage = false,
                        isInHomeCarousel = true,
                        topOffset = headerBottomMargin + titleBarHeight,
                        launchedFromOtherApp = false,
                        onFlipOpenStateChanged = onFlipOpenStateChanged
                )
                controller.onCreate(restoreState?.second)

                item.extra = controller
                view = controller.getTopicSpaceView().apply { tag = item }
                container.addView(view)

                // Only the page at currentPosition gets its active state here. setCarouselEnabled
                // likewise updates only that page.
                if (position == currentPosition) {
                    controller.onActiveChanged(carouselEnabled, fromActivityLifecycle=false)
                }
            }
        }

        HomeCarouselLog.d { "[instantiateItem] $item : NEW (added at $position)" }

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        view.clearAnimation()
        container.removeView(view)

        val item = view.tag

        HomeCarouselLog.d { "[destroyItem] $item : DESTROYED (was at $position)" }

        when (item) {
            is CreatorItem -> currentCarouselPage = null
            is SectionCarouselPage -> {
                // Destroying the current page closes its flip state and clears the activity's
                // flipView.
                if (item.index == currentPosition) {
                    onFlipOpenStateChanged(false)
                    activity.flipView = null
                }

                // Nulling extra keeps getPageViewAt and destroyPages from reaching a controller
                // that is already destroyed.
                item.extra?.onDestroy()
                item.extra = null
            }
        }

        container.clearDisappearingChildren()
    }

    override fun getTitle(position: Int): CharSequence = when (val item = pages[position]) {
        is CreatorItem -> FlipboardManager.instance.appContext.getString(if (FlipboardManager.instance.matchesTopicLocale()
                && SearchTopicsOverride.isOverrideB()) {
            R.string.find_your_passion_title_more_topics
        }
        else if (FlipboardManager.instance.matchesTopicLocale()) {
            R.string.find_your_passion_title
        }
        else {
            R.string.find_your_passion_title_intl
        })
        is SectionCarouselPage -> item.section.title?.uppercase(Locale.getDefault()) ?: "…"
    }

    override fun isSticky(position: Int): Boolean {
        // The creator title stays sticky only when the topic locale matches.
        return FlipboardManager.instance.matchesTopicLocale() && isLastPage(position)
    }

    override fun isFullWidth(position: Int) = isLastPage(position)

    /**
     * Masthead logo of the section at position, matching the current theme.
     */
    override fun getImage(position: Int): Image? = when (val item = pages[position]) {
        is CreatorItem -> null
        is SectionCarouselPage -> item.section.meta.run {
            if (isLightTheme(activity)) {
                mastheadLogoLight
            } else {
                mastheadLogoDark
            }
        }
    }

    /**
     * Masthead avatar of the section at position.
     */
    override fun getSecondaryImage(position: Int): Image? = when (val item = pages[position]) {
        is CreatorItem -> null
        is SectionCarouselPage -> item.section.meta.mastHeadAvatarLight
    }

    /**
     * Tracks the selected page.
     */
    override fun onPageSelected(position: Int) {
        currentPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) {
        // No-op
    }

    /**
     * Reports how far the pager has scrolled towards the creator page to the title layout,
     * the scroll listener and the creator page.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val normalizedScrollPosition = position + positionOffset
        // Scrolling only counts once the pager passes the second-to-last page. With lastIndex 3
        // the threshold is 2; at position 2 with offset 0.5, scrollX is 0.5.
        val scrolledCreatorThreshold = getLastIndex() - 1f
        val scrollX = when {
            normalizedScrollPosition > scrolledCreatorThreshold -> {
                normalizedScrollPosition - scrolledCreatorThreshold
            }
            else -> 0f
        }
        slidingTitleLayout.applyScrollProgress(scrollX, currentCarouselPage?.scale ?: 1f, currentCarouselPage?.translateX ?: 0f)

        onScrollPositionChanged(scrollX)

        // This is the same progress clamped to 0..1. With lastIndex 3 at 2.5, it gives 2.5 + 1 - 3
        // = 0.5.
        currentCarouselPage?.setProgress(clamp(normalizedScrollPosition + 1f - getLastIndex(), 0f, 1f))
    }

    /**
     * instantiateItem returns the view itself as the page key.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    fun getCount2() = count

    /**
     * Refreshes the sections of pages at the top of their feed that were last updated more than 15 minutes ago.
     */
    private fun refreshStaleSections() {
        val staleSections = pages.mapNotNull { (it as? SectionCarouselPage)?.extra }
                .filter { it.isAtTop }
                .mapNotNull { it.section }
                .filter {
                    // The limit is 15 minutes, or 900000 ms. Only instantiated pages that are at
                    // the top of their feed are checked.
                    System.currentTimeMillis() - it.lastUpdateTime > 15 * DateUtils.MINUTE_IN_MILLIS
                }
        if (staleSections.isNotEmpty()) {
            // The refresh is posted to run after the current pass.
            viewPager.post { FeedUpdater.refreshSections(staleSections, wasAutoRefresh = true, isNgl = false) }
        }
    }

    fun destroyPages() {
        pages.forEach {
            (it as? SectionCarouselPage)?.extra?.onDestroy()
        }
    }

    override fun getCount(): Int = pages.size

    init {
        slidingTitleLayout.setPager(viewPager)
        // The pager keeps two pages on each side of the current one. That means at most five
        // controllers are alive at once.
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(this)

        // Start with the cover stories and creator pages only.
        setSections(emptyList())

        // Only title changes for favorites in sectionIds matter here; cover stories are excluded.
        // Debouncing by 200 ms collapses a burst into one header refresh.
        sectionTitleBus.events()
                .filter { it.remoteid in sectionIds }
                .debounce(200L, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .doOnNext { slidingTitleLayout.setElements(this) }
                .bindToLifecycle(activity)
                .subscribe()

        // Controllers of all live pages are destroyed with the activity.
        activity.lifecycleEvents()
                .filter { it == ActivityEvent.DESTROY }
                .doOnNext { destroyPages() }
                .firstElement()
                .subscribe()
    }
}
