package toc

import android.annotation.SuppressLint
import android.util.ArrayMap
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import ao.TileDragCallback
import customfeed.CustomFeedPresenter
import app.melsarix.SectionActions
import com.jakewharton.rxbinding4.widget.textChanges
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.FirstRowSpacingItemDecoration
import flipboard.gui.OverflowMenu
import flipboard.gui.SubTabController
import flipboard.gui.lazyContextDimen
import flipboard.gui.lazyContextDimenPixelSize
import flipboard.gui.section.SectionLauncher
import flipboard.service.BoardFeedRequest
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserData
import flipboard.service.SectionUpdateRequest
import flipboard.service.SectionRemoveRequest
import flipboard.service.SettingsPreferences
import flipboard.service.TitlesChangedRequest
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import app.prefs.ViewUtils
import text.ColorUtils2
import text.StringFormatter
import text.observeOnMain
import text.subscribeOnIo
import dialogs.DialogBuilder
import dialogs.DialogListener
import observers.EmptyConsumer
import rx.bindToLifecycle
import io.reactivex.rxjava3.core.Observable
import ads2.ActionSheet
import java.util.concurrent.TimeUnit

/**
 * Controller for the table of contents grid view.
 *
 * This class displays a grid of the user's sections, which can be filtered, sorted and dragged
 * to be rearranged.
 *
 * @constructor Creates a new TocView.
 *
 * @param flipboardActivity The FlipboardActivity that is presenting the TocView.
 * @param model The model for the TocView.
 * @param showHeader A flag that indicates whether the TocView should display a header.
 * @param overrideOnTileClick Optional listener that can be used to override the default behavior of the tile click.
 * @param showRefreshButton A flag that indicates whether the TocView should show the refresh button on header. Defaults
 * to [true].
 * @param showOverflowMenu Optional listener that can be used to show the overflow menu when the overflow button in the
 * header is clicked.
 * @param showFilterButton A flag that indicates whether the TocView should show the filter button in the header.
 * @param showRearrangeHint A flag that indicates whether the TocView should show the rearrange hint.
 * @param onDragStateChanged Optional listener that can be used to listen for drag state changes.
 * @param showCoverStories A flag that indicates whether the TocView should display cover stories.
 * @param numberOfItemsToLoadPerSection The number of items to fetch per section.
 * @param addHomeActions A flag that indicates whether the tile options menu should include the section actions.
 * The default is [true].
 * @param showCustomFeedsTab A flag that indicates whether the TocView shows a following tab and a custom feeds tab.
 * @param navFrom The location from which the user navigated to the TocView.
 * @param isTabletMode A flag that the TocView is shown on the tablet Toc page.
 * @param spanCount The number of grid columns; null works it out from the screen width.
 */
class TocView(
    private val flipboardActivity: FlipboardActivity,
    private val model: TocModel,
    showHeader: Boolean,
    private val overrideOnTileClick: ((Section) -> Unit)? = null,
    showRefreshButton: Boolean = true,
    private val showOverflowMenu: ((View) -> Unit)? = null,
    showFilterButton: Boolean = true,
    private val showRearrangeHint: Boolean = false,
    private val onDragStateChanged: ((Boolean) -> Unit)? = null,
    private val showCoverStories: Boolean = false,
    private val numberOfItemsToLoadPerSection: Int = 3,
    private val addHomeActions: Boolean = true,
    private val showCustomFeedsTab: Boolean = false,
    private val navFrom: String = "toc",
    isTabletMode: Boolean = false,
    spanCount: Int? = null,
) : SubTabController {

    /**
     * An enum that represents the different kinds of filters that can be applied to the list of
     * sections.
     */
    enum class FilterCategory {

        /**
         * No category filter; all sections are shown.
         */
        ALL,

        /**
         * A filter to show only users in the [TocView].
         */
        PROFILES,

        /**
         * A filter to show only magazines in the [TocView].
         */
        MAGAZINES,

        /**
         * A filter to show social sources in the [TocView].
         */
        SOCIAL_SOURCES,

        /**
         * Any section that doesn't fall into [SOCIAL_SOURCES], [PROFILES] or [MAGAZINES].
         */
        OTHER,
    }

    /**
     * An enum that represents the different types of sort options that can be applied to the list
     * of sections.
     */
    enum class SortOrder {

        /**
         * An enum value that tells the [TocView] to keep the user's own ordering of sections.
         */
        USER_DEFINED,

        /**
         * An enum value that tells the [TocView] to sort sections alphabetically.
         */
        ALPHABETICAL,
    }

    /**
     * The model used to configure the [TocView].
     */
    interface TocModel {

        /**
         * The current sort order for the [TocView].
         */
        var sortOrder: SortOrder

        /**
         * The current filter for the [TocView].
         */
        var filterCategory: FilterCategory

        /**
         * The current text filter for the [TocView].
         */
        var filterText: CharSequence

        /**
         * Records whether the tiles in the [TocView] are unfiltered.
         */
        fun setUnfiltered(unfiltered: Boolean)

        /**
         * Whether the grid tiles can be reordered in the [TocView] using drag-and-drop.
         */
        val canReorder: Boolean
    }

    /**
     * Column count is the display width in pixels divided by the minimum tile width, rounded down.
     * For example, 1080 / 300 gives 3. If the screen is narrower than one minimum tile, the
     * division gives 0, and the code falls back to 2 columns on phones and 4 otherwise.
     */
    private val columns: Int = spanCount ?: run {
        // This is the full display width, not the width of the view, so a TocView inside a
        // narrower container still uses the screen width.
        val contentWidth = flipboardActivity.resources.displayMetrics.widthPixels
        val minimumTileWidth = flipboardActivity.resources.getDimensionPixelSize(R.dimen.tile_min_width)
        val columnsFromMinimumWidth = contentWidth / minimumTileWidth
        if (columnsFromMinimumWidth != 0) {
            columnsFromMinimumWidth
        } else if (FlipboardManager.instance.isPhoneMode) {
            2
        } else {
            4
        }
    }

    /**
     * The root view of the TocView.
     */
    @SuppressLint("InflateParams")
    private val rootView: View = LayoutInflater.from(flipboardActivity).inflate(
        if (showCustomFeedsTab) R.layout.toc_with_tabs else if (showHeader) R.layout.toc_with_header else R.layout.toc,
        null
    )

    /**
     * A container that holds the filter bar of the TocView.
     */
    private val filterBarContainer: View = rootView.findViewById(R.id.toc_filter_bar_container)

    /**
     * The EditText that searches the TocView.
     */
    private val searchBar: EditText = rootView.findViewById(R.id.toc_search_bar)

    /**
     * The FLChameleonImageView that opens the sort and filter options.
     */
    private val filterButton: FLChameleonImageView = rootView.findViewById(R.id.toc_filter_button)

    /**
     * The RecyclerView from which the grid is produced.
     */
    private val recyclerView: RecyclerView = rootView.findViewById(R.id.toc_recyclerview)

    /**
     * The FrameLayout holding the grid.
     */
    private val frameLayout: FrameLayout = rootView.findViewById(R.id.toc_frame_layout)

    /**
     * The adapter used to display the grid tiles for the TocView.
     */
    private val sectionAdapter = SectionAdapter(true, false, true)

    /**
     * The GridLayoutManager for the TocView.
     */
    private val layoutManager: GridLayoutManager = GridLayoutManager(
        /* context = */ flipboardActivity,
        /* spanCount = */ columns,
        /* orientation = */ RecyclerView.VERTICAL,
        /* reverseLayout = */ false,
    )

    /**
     * The sections in the user's order.
     */
    private val sections = ArrayList<Section>()

    /**
     * The sections after filtering and sorting.
     */
    private val filteredSections = ArrayList<Section>()

    /**
     * The logger for the TocView.
     */
    private val logger = Logger.create("toc")

    /**
     * The adapter used to display the user's custom feeds.
     */
    private val customFeedsAdapter: SectionAdapter = SectionAdapter(
        allowMoveToTopOption = false,
        allowDeleteOption = true,
        showUnfollowOption = false,
    )

    /**
     * The scroll offset for the TocView.
     *
     * The value of this parameter is adjusted when the user scrolls the toc and used to translate
     * the filter bar view container to/from view.
     */
    private var scrollOffset = 0f

    /**
     * The height of the filter bar.
     */
    private val filterBarHeight: Int by flipboardActivity.lazyContextDimenPixelSize(R.dimen.toc_filter_bar_height)

    /**
     * The color of the filter button when the toc is unfiltered.
     */
    private val reducedContrastColor: Int = ViewUtils.getThemeColor(flipboardActivity, R.attr.buttonReducedContrast)

    /**
     * The color of the filter button when the toc is filtered or sorted.
     */
    private val brandRedColor: Int by lazy { ViewUtils.getColor(flipboardActivity, R.color.brand_red) }

    /**
     * The following tab is selected initially.
     */
    private var followingSelected = true
    private var customFeedsVisible = false

    private val followingTitle by lazy {
        rootView.findViewById<TextView>(R.id.toc_title_following)
    }
    private val customFeedsTitle by lazy {
        rootView.findViewById<TextView>(R.id.toc_title_custom_feeds)
    }
    private val tabUnderlineFollowingView by lazy {
        rootView.findViewById<View>(R.id.toc_title_underline_following)
    }
    private val tabUnderlineCustomFeedsView by lazy {
        rootView.findViewById<View>(R.id.toc_title_underline_custom_feeds)
    }

    private val customFeedsCreateFab by lazy {
        rootView.findViewById<View>(R.id.toc_custom_feeds_create_fab)
    }

    private val customFeedsEmptyContainer by lazy {
        rootView.findViewById<View>(R.id.toc_custom_feeds_empty_container)
    }

    private val customFeedsEmptyCreateButton by lazy {
        rootView.findViewById<View>(R.id.toc_custom_feeds_empty_create_button)
    }

    private val customFeedsRecyclerView by lazy {
        rootView.findViewById<RecyclerView>(R.id.toc_custom_feeds_recyclerview)
    }

    private val textPrimaryColor: Int by lazy {
        ViewUtils.getThemeColor(flipboardActivity, R.attr.textPrimary)
    }
    private val textTertiaryColor: Int by lazy {
        ViewUtils.getThemeColor(flipboardActivity, R.attr.textTertiary)
    }

    init {
        if (showCustomFeedsTab) {
            followingTitle.setOnClickListener { selectTab(true) }
            customFeedsTitle.setOnClickListener { selectTab(false) }

            customFeedsCreateFab.setOnClickListener {
                CustomFeedPresenter.launch(flipboardActivity, navFrom)
            }
            customFeedsEmptyCreateButton.setOnClickListener {
                CustomFeedPresenter.launch(flipboardActivity, navFrom)
            }

            // The custom feeds grid uses the same column count as the main grid.
            customFeedsRecyclerView.layoutManager =
                GridLayoutManager(flipboardActivity, columns, RecyclerView.VERTICAL, false)
            customFeedsRecyclerView.addItemDecoration(GridSpacingItemDecoration(flipboardActivity, columns))
            customFeedsRecyclerView.adapter = customFeedsAdapter

            // The first custom feeds load is not animated.
            loadCustomFeeds(animate = false)
        } else if (showHeader) {
            val refreshButton = rootView.findViewById<View>(R.id.toc_refresh_button)
            // The button is hidden when showRefreshButton is false, but it is still looked up, so
            // every header layout must contain it.
            if (showRefreshButton) {
                refreshButton.setOnClickListener { refreshAllSections() }
            } else {
                refreshButton.visibility = View.GONE
            }

            // The overflow button stays in its layout default state unless a handler is supplied.
            if (showOverflowMenu != null) {
                val overflowButton = rootView.findViewById<View>(R.id.toc_overflow_button)
                overflowButton.visibility = View.VISIBLE
                overflowButton.setOnClickListener { showOverflowMenu(it) }
            }
        }

        // Tint the search bar's icon with the theme color.
        val searchIcon = ViewUtils.getDrawable(flipboardActivity, R.drawable.search).apply {
            setColorFilter(ColorUtils2.createColorFilter(
                ViewUtils.getThemeColor(flipboardActivity, R.attr.buttonReducedContrast)
            ))
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }
        searchBar.setCompoundDrawables(searchIcon, null, null, null)

        // Filter the tiles as the search text changes.
        searchBar
            .textChanges()
            .debounce(
                /* timeout = */ 500L,
                /* unit = */ TimeUnit.MILLISECONDS,
            )
            .observeOnMain()
            .doOnNext { textInput ->
                applyFilters(
                    filterCategory = model.filterCategory,
                    filterText = textInput,
                    sortOrder = model.sortOrder,
                    scrollToTop = true,
                )
            }
            .subscribe()

        // The listener only requests focus on touch down and returns false, so the EditText still
        // receives the full touch stream.
        searchBar.setOnTouchListener { _, event -> onSearchTouched(event) }

        if (showFilterButton) {
            filterButton.setOnClickListener { onSortButtonClicked() }
        } else {
            filterButton.visibility = View.GONE
        }

        // Set up the recycler view that shows the grid.
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(FirstRowSpacingItemDecoration(columns, filterBarHeight))

        recyclerView.addItemDecoration(GridSpacingItemDecoration(flipboardActivity, columns))
        val callback = TileDragCallback(sectionAdapter, layoutManager, true)
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
        recyclerView.adapter = sectionAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastState = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Reaching idle refreshes the sections around the final visible range.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshVisibleSections(false)
                }
                // The keyboard is hidden once, when scrolling starts from idle. Later state
                // changes within the same scroll do not hide it again.
                if (lastState == RecyclerView.SCROLL_STATE_IDLE &&
                    newState != RecyclerView.SCROLL_STATE_IDLE
                ) {
                    ViewUtils.hideKeyboard(this@TocView.recyclerView)
                }
                lastState = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dx == 0 && dy == 0) {
                    // A scroll event without deltas also refreshes the visible sections.
                    refreshVisibleSections(false)
                }

                // Adjust the scroll offset by the delta (-y), and clamp the value between the
                // minimum value (the filter bar is moved out of view) and 0 (the filter bar is
                // moved into view).
                scrollOffset = (scrollOffset - dy).coerceIn(-filterBarHeight.toFloat(), 0f)
                // With filterBarHeight 120, scrolling down 50 px moves the bar to -50. Scrolling
                // down another 100 px clamps it at -120, fully hidden. Scrolling back up moves it
                // toward 0.
                filterBarContainer.translationY = scrollOffset
            }
        })

        // The grid is first filled from the user's current sections, without forcing every tile to
        // rebind.
        setSections(FlipboardManager.instance.user.sections, false)

        rootView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                UserData.eventBus
                    .events()
                    .filter {
                        // Only these four request types reach the grid. throttleLast keeps the
                        // last event in each 300 ms window, so a burst of updates causes one
                        // reload.
                        it is TitlesChangedRequest || it is BoardFeedRequest ||
                            it is SectionRemoveRequest || it is SectionUpdateRequest
                    }
                    .bindToLifecycle(view)
                    .throttleLast(
                        /* intervalDuration = */ 300L,
                        /* unit = */ TimeUnit.MILLISECONDS,
                    )
                    .observeOnMain()
                    .doOnNext { event ->
                        if (event is TitlesChangedRequest) {
                            // A titles change rebuilds the grid with titlesChanged set, so the
                            // diff rebinds every tile even when ids are unchanged.
                            setSections(event.user.sections, event.titlesChanged)
                            refreshVisibleSections(false)
                        } else if (event is BoardFeedRequest || event is SectionRemoveRequest || event is SectionUpdateRequest) {
                            // Board and section requests reload only the custom feeds. The list
                            // change is animated only for SectionUpdateRequest.
                            loadCustomFeeds(event is SectionUpdateRequest)
                        }
                    }
                    .subscribe()
            }

            override fun onViewDetachedFromWindow(view: View) {}
        })
    }

    private val contentView: View = rootView

    /**
     * Marks all sections as outdated and refreshes the visible ones.
     */
    fun refreshAllSections() {
        for (section in FlipboardManager.instance.allSections) {
            // Zeroing lastUpdateTime makes every section older than the ten-minute limit. Only the
            // sections around the visible range are refreshed now; others refresh once scrolling
            // brings them into range.
            section.lastUpdateTime = 0L
        }
        refreshVisibleSections(interactive = true)
    }

    fun selectSubTab(targetSubTabId: String?) {
        // Any id other than "tab_custom_feeds", including null, means the following tab.
        val isCustomFeedsTab = targetSubTabId == "tab_custom_feeds"
        when {
            // Here followingSelected == isCustomFeedsTab means the requested tab is not the
            // current one, so the tab is switched. Asking for the tab already shown scrolls that
            // tab's list to the top instead.
            showCustomFeedsTab && followingSelected == isCustomFeedsTab -> {
                selectTab(!isCustomFeedsTab)
            }

            showCustomFeedsTab && !followingSelected -> {
                customFeedsRecyclerView.smoothScrollToPosition(0)
            }

            else -> recyclerView.smoothScrollToPosition(0)
        }
    }

    /**
     * customFeedsVisible is set true by loadCustomFeeds when no custom feeds were returned. In
     * that state the custom feeds tab shows the empty container instead of the list and the create
     * button.
     */
    private fun selectTab(isFollowingTab: Boolean) {
        followingSelected = isFollowingTab

        followingTitle.setTextColor(if (isFollowingTab) textPrimaryColor else textTertiaryColor)
        tabUnderlineFollowingView.visibility = if (isFollowingTab) View.VISIBLE else View.GONE
        frameLayout.visibility = if (isFollowingTab) View.VISIBLE else View.GONE

        customFeedsTitle.setTextColor(if (isFollowingTab) textTertiaryColor else textPrimaryColor)
        tabUnderlineCustomFeedsView.visibility = if (isFollowingTab) View.GONE else View.VISIBLE
        customFeedsRecyclerView.visibility = if (!isFollowingTab && !customFeedsVisible) View.VISIBLE else View.GONE
        customFeedsCreateFab.visibility = if (!isFollowingTab && !customFeedsVisible) View.VISIBLE else View.GONE
        customFeedsEmptyContainer.visibility = if (isFollowingTab || !customFeedsVisible) View.GONE else View.VISIBLE
    }

    /**
     * The custom feeds views stay hidden while the following tab is selected, whatever the value
     * of visible.
     */
    private fun setCustomFeedsVisible(visible: Boolean) {
        customFeedsVisible = visible
        customFeedsRecyclerView.visibility = if (visible || followingSelected) View.GONE else View.VISIBLE
        customFeedsCreateFab.visibility = if (visible || followingSelected) View.GONE else View.VISIBLE
        customFeedsEmptyContainer.visibility = if (!visible || followingSelected) View.GONE else View.VISIBLE
    }

    private fun setSections(sections: List<Section>, titlesChanged: Boolean) {
        // The list is copied so that removing cover stories never changes the caller's list.
        val filteredList = ArrayList(sections)
        val firstSection = filteredList.firstOrNull()
        // Only the first entry is checked. Cover stories anywhere else stay in the grid.
        if (!showCoverStories && firstSection != null && firstSection.isCoverStories) {
            filteredList.removeAt(0)
        }
        this.sections.clear()
        this.sections.addAll(filteredList)
        applyFilters(
            filterCategory = model.filterCategory,
            filterText = model.filterText,
            sortOrder = model.sortOrder,
            scrollToTop = false,
            titlesChanged = titlesChanged,
        )
    }

    /**
     * Generates the filtered and sorted list from [sections] and puts the results in
     * [filteredSections], then updates the grid and the model.
     */
    private fun applyFilters(
        filterCategory: FilterCategory,
        filterText: CharSequence,
        sortOrder: SortOrder,
        scrollToTop: Boolean,
        titlesChanged: Boolean = false,
    ) {
        filteredSections.clear()
        val isUnfiltered =
            filterCategory == FilterCategory.ALL &&
                filterText.isBlank() &&
                sortOrder == SortOrder.USER_DEFINED
        // The unfiltered path needs all three conditions. Text made only of whitespace counts as
        // blank and does not filter.
        if (isUnfiltered) {
            filteredSections.addAll(sections)
        } else {
            // Start with a sequence so that we do not end up mutating `sections` itself.
            var filteredList: Sequence<Section> = sections.asSequence()
            if (filterCategory != FilterCategory.ALL) {
                filteredList = filteredList.filter { filterCategory == it.category }
            }
            if (!filterText.isBlank()) {
                filteredList = filteredList.filter { matchesText(filterText, it) }
            }
            if (sortOrder == SortOrder.ALPHABETICAL) {
                // sortedBy compares titles case-sensitively and puts null titles first. For
                // example, "Zebra" sorts before "apple", and equal titles keep the user's order.
                filteredList = filteredList.sortedBy { it.title }
            }
            filteredSections.addAll(filteredList)
        }

        sectionAdapter.submitSections(
            newSections = filteredSections,
            titlesChanged = titlesChanged,
        )
        // Jumping to the top also brings the filter bar back into view and resets scrollOffset.
        // Otherwise the next scroll delta would start from a stale offset.
        if (scrollToTop) {
            recyclerView.scrollToPosition(0)
            scrollOffset = 0f
            filterBarContainer.translationY = 0f
        }

        // Update the model and the UI to match.
        model.setUnfiltered(isUnfiltered)
        model.filterCategory = filterCategory
        model.filterText = filterText
        model.sortOrder = sortOrder
        // The button colour reflects only category and sort order; a text filter alone leaves it
        // at the reduced-contrast colour.
        filterButton.setDefaultColor(
            if (filterCategory == FilterCategory.ALL && sortOrder == SortOrder.USER_DEFINED) {
                reducedContrastColor
            } else {
                brandRedColor
            }
        )
    }

    /**
     * Shows the [ActionSheet] for filtering/sorting tocs.
     */
    private fun onSortButtonClicked() {
        ActionSheet
            .create(flipboardActivity)
            .apply {
                addAction(
                    titleRes = R.string.sort_toc_tiles_by_my_order,
                    checked = model.sortOrder == SortOrder.USER_DEFINED,
                    listener = { updateSort(SortOrder.USER_DEFINED) }
                )
                addAction(
                    titleRes = R.string.sort_toc_tiles_alphabetical,
                    checked = model.sortOrder == SortOrder.ALPHABETICAL,
                    listener = { updateSort(SortOrder.ALPHABETICAL) }
                )
                addDivider()
                addAction(
                    titleRes = R.string.all_tiles,
                    checked = model.filterCategory == FilterCategory.ALL,
                    listener = { updateFilter(FilterCategory.ALL) }
                )
                addAction(
                    titleRes = R.string.sort_toc_tiles_by_just_people,
                    checked = model.filterCategory == FilterCategory.PROFILES,
                    listener = { updateFilter(FilterCategory.PROFILES) }
                )
                addAction(
                    titleRes = R.string.sort_toc_tiles_by_just_magazines,
                    checked = model.filterCategory == FilterCategory.MAGAZINES,
                    listener = { updateFilter(FilterCategory.MAGAZINES) }
                )
                addAction(
                    titleRes = R.string.sort_toc_tiles_by_social_sources,
                    checked = model.filterCategory == FilterCategory.SOCIAL_SOURCES,
                    listener = { updateFilter(FilterCategory.SOCIAL_SOURCES) }
                )
            }
            .show()
    }

    /**
     * Update the current [SortOrder].
     */
    private fun updateSort(sortOrder: SortOrder) =
        applyFilters(
            filterCategory = model.filterCategory,
            filterText = model.filterText,
            sortOrder = sortOrder,
            scrollToTop = true,
        )

    /**
     * Update the current [FilterCategory].
     */
    private fun updateFilter(filterCategory: FilterCategory) =
        applyFilters(
            filterCategory = filterCategory,
            filterText = model.filterText,
            sortOrder = model.sortOrder,
            scrollToTop = true,
        )

    /**
     * Handle touch for the search bar.
     *
     * If the user has touched down, focus the text view. Returns [false] so that the touch events
     * continue to be dispatched to the EditText.
     */
    private fun onSearchTouched(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            searchBar.requestFocus()
        }
        return false
    }

    /**
     * The [FilterCategory] of the [Section].
     *
     *   - If the Section's service isn't "flipboard", it's a social source.
     *   - Else if the Section is a profile, it's [FilterCategory.PROFILES].
     *   - Else if the Section is a magazine, it's [FilterCategory.MAGAZINES].
     *
     * If none of the above is true, the Section is of type [FilterCategory.OTHER].
     */
    private val Section.category: FilterCategory
        get() = when {
            // Order matters here: any section whose service is not "flipboard" counts as a social
            // source, even if it is also a profile or a magazine.
            service != "flipboard" -> FilterCategory.SOCIAL_SOURCES
            isProfile -> FilterCategory.PROFILES
            isMagazine -> FilterCategory.MAGAZINES
            else -> FilterCategory.OTHER
        }

    /**
     * Returns true if the [Section] matches the [text].
     *
     * The [Section] matches if the [text] is case-insensitively found inside the Section's title.
     * Consider these examples:
     *
     *   - The search term "TEXT" matches the Section "Important text".
     *   - The search term "text" does not match the Section "Idea".
     */
    private fun matchesText(text: CharSequence, section: Section): Boolean {
        val title = section.title
        // A section with a null title never matches a non-blank search.
        return title != null && title.contains(text, ignoreCase = true)
    }

    /**
     * Loads custom feeds for the current user.
     */
    private fun loadCustomFeeds(animate: Boolean) {
        // Boards are fetched off the main thread and turned into sections on the main thread. Only
        // boards whose root topic has no remote id become custom feeds.
        FlipboardManager.instance.configProvider.apiService.getAllBoards()
            .subscribeOnIo()
            .observeOnMain()
            .map { boardsResponse ->
                boardsResponse.results
                    // Only boards without a root topic are listed.
                    .filter { it.rootTopic?.remoteid == null }
                    .map { board ->
                        FlipboardManager.instance.user
                            .getOrCreateSection(
                                board.remoteid,
                                board.feedType,
                                board.title,
                                board.service,
                                board.imageUrl?.largestAvailableUrl,
                                false,
                            )
                            .also {
                                // Every section built here gets the same root topic and is
                                // initialized before it reaches the adapter; it keeps its board's id.
                                it.tocSection.setBoardId(board.boardId)
                                it.meta.setRootTopic("no_root_topic-bag_board")
                                it.loadCachedItems()
                            }
                    }
            }
            .doOnNext { customFeedsSectionList ->
                customFeedsAdapter.submitSections(customFeedsSectionList, animate)
                // An empty result shows the empty container. A non-empty result shows the list and
                // fetches numberOfItemsToLoadPerSection items for each feed.
                if (customFeedsSectionList.isNotEmpty()) {
                    setCustomFeedsVisible(visible = false)
                    FeedUpdater.refreshSections(
                        customFeedsSectionList,
                        true,
                        false,
                        numberOfItemsToLoadPerSection,
                    )
                } else {
                    setCustomFeedsVisible(visible = true)
                }
            }
            .subscribe(EmptyConsumer())
    }

    /**
     * Refreshes the sections around the visible range that were not updated in the last ten
     * minutes or that need an update.
     */
    private fun refreshVisibleSections(interactive: Boolean) {
        val user = FlipboardManager.instance.user
        // Nothing is refreshed while the user object reports it is updating.
        if (user.isUpdating) {
            return
        }
        val firstVisibleIndex = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleIndex = layoutManager.findLastVisibleItemPosition()
        // This is an inclusive count. For example, first 4 and last 11 give 8 items.
        val visibleItemCount = lastVisibleIndex - firstVisibleIndex + 1
        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                "Visible indices: [$firstVisibleIndex, $lastVisibleIndex] | total: $visibleItemCount",
            )
        }
        if (visibleItemCount == 0) {
            return
        }

        // Work on a copy of the filtered list.
        val positions = ArrayList(filteredSections)

        // The refresh range extends two positions past each edge of the visible range and is
        // clamped to the list. For example, visible 4..11 in 20 items gives 2..13, and visible
        // 0..5 in 6 items gives 0..5.
        val start = (firstVisibleIndex - 2).coerceAtLeast(0)
        // For an empty list lastIndex is -1, so end becomes -1, and the end < start check below
        // returns early.
        val end = (lastVisibleIndex + 2).coerceAtMost(positions.lastIndex)

        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                "Attempting to refresh sections at indices: $start -> $end",
            )
        }

        // Nothing to refresh when the list is shorter than the range.
        if (end < start) {
            return
        }

        // Sections are keyed by their grid index. Capacity is the range size, e.g. 12 for indices
        // 2..13.
        val openSections = ArrayMap<Int, Section>(end - start + 1)
        val currentTime = System.currentTimeMillis()
        for (index in start..end) {
            val section = positions[index]
            val ageMillis = currentTime - section.lastUpdateTime
            // 600000 ms is ten minutes. A section is skipped only if it is younger than that and
            // does not report needsUpdate. A lastUpdateTime of 0 always exceeds the limit.
            if (ageMillis <= 600000L &&
                !section.needsUpdate()
            ) {
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                        "Skipping $index : ${section.title} (updated ${ageMillis / 1000f} seconds ago)",
                    )
                }
                continue
            }
            if (logger.isEnabled) {
                Log.d(
                    if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                    "Refreshing $index : ${section.title}",
                )
            }
            openSections[index] = section
        }

        if (openSections.isNotEmpty()) {
            // interactive is inverted here, so a refresh started from the refresh button passes
            // false.
            FeedUpdater.refreshSections(
                openSections.values,
                !interactive,
                false,
                numberOfItemsToLoadPerSection,
            )
        }
    }

    override fun openSubTab(targetSubTabId: String?, navFrom: String?) {
        // Every open logs an enter event of type "all" with the caller's nav_from value.
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
        event.set(UsageEvent.CommonEventData.type, "all")
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()

        // Show the hint on moving tiles on the grid once, if enabled.
        if (showRearrangeHint &&
            !SettingsPreferences
                .getSettingsPrefs()
                .getBoolean("has_show_rearrange_hint", false)
        ) {
            // The hint appears one second after the tab opens and stays for 6000 ms.
            val interval = Observable
                .timer(1L, TimeUnit.SECONDS)
                .observeOnMain()
                .doOnNext {
                    Snackbar
                        .make(frameLayout, R.string.toc_rearrange_hint, 6000)
                        .show()

                    // Don't ever show this snackbar again
                    val editor = SettingsPreferences.getSettingsPrefs().edit()
                    // The flag is written when the hint is shown, so it appears at most once
                    // across launches.
                    editor.putBoolean("has_show_rearrange_hint", true)
                    editor.apply()
                }
            interval.bindToLifecycle(frameLayout).subscribe()
        }
        // Opening with a tab id selects the following tab unless the id is "tab_custom_feeds". A
        // null id leaves the current tab unchanged.
        if (showCustomFeedsTab && targetSubTabId != null) {
            selectTab(targetSubTabId != "tab_custom_feeds")
        }
    }

    override val view: View get() {
        return contentView
    }

    override fun refresh() {
    }

    /**
     * Adapter for a grid of section tiles.
     */
    private inner class SectionAdapter(
        allowMoveToTopOption: Boolean,
        allowDeleteOption: Boolean,
        showUnfollowOption: Boolean
    ) : RecyclerView.Adapter<SectionAdapter.SectionViewHolder>(), TileDragCallback.Listener {

        /**
         * A flag that indicates whether the user should see the `Move to top` option.
         */
        private val allowMoveToTopOption = allowMoveToTopOption

        /**
         * A flag passed to the section actions to allow the delete option.
         */
        private val allowDeleteOption = allowDeleteOption

        /**
         * A flag that indicates whether the user should see the unfollow option.
         */
        private val showUnfollowOption = showUnfollowOption

        /**
         * The items shown by this adapter.
         */
        private val items = ArrayList<Section>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder =
            SectionViewHolder(parent)

        override fun onBindViewHolder(holder: SectionViewHolder, position: Int) =
            holder.bind(position)

        /**
         * Replaces the items with [newSections] and notifies the adapter of the differences.
         *
         * If [titlesChanged] is [true] then all items are treated as changed.
         */
        fun submitSections(
            newSections: List<Section>,
            titlesChanged: Boolean,
        ) {
            // The old items are copied before clearing, because items itself is reused as the new
            // list handed to the diff.
            val oldItems = items.toList()
            items.clear()
            items.addAll(newSections)
            val result = DiffUtil
                .calculateDiff(
                    SectionDiffCallback(
                        oldList = oldItems,
                        newList = items,
                        titlesChanged = titlesChanged,
                    )
                )
            result.dispatchUpdatesTo(this)
        }

        override fun canDragViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
            // When cover stories are shown, the first tile cannot be dragged.
            return model.canReorder && (!showCoverStories || viewHolder.getLayoutPosition() > 0)
        }

        override fun onMoveDragged(
            startDragPosition: Int,
            draggedItemViewHolder: RecyclerView.ViewHolder,
            dropPosition: Int,
            dropPositionViewHolder: RecyclerView.ViewHolder
        ) {
            // A drop on the start position changes nothing, so moveSection is not called.
            if (startDragPosition == dropPosition) {
                return
            }
            // When cover stories are hidden, setSections drops the user's first section (the cover
            // stories entry), so grid position N is position N + 1 in the user's own list. For
            // example, dragging grid tile 2 to grid tile 0 moves user section 3 to 1, leaving
            // cover stories at 0.
            val fromPosition = if (!showCoverStories) startDragPosition + 1 else startDragPosition
            val toPosition = if (!showCoverStories) dropPosition + 1 else dropPosition
            FlipboardManager.instance.user.moveSection(fromPosition, toPosition, false)
        }

        override fun onDragStateChanged(actionState: Int) {
            // Any non-idle drag state, whether dragging or swiping, is reported as true.
            this@TocView.onDragStateChanged?.invoke(actionState != ItemTouchHelper.ACTION_STATE_IDLE)
        }

        /**
         * This reorders the local lists while a tile hovers, keeping sections, filteredSections
         * and items in the same order as the grid. The user's stored order changes only once, in
         * onMoveDragged at drop time.
         */
        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.getLayoutPosition()
            val toPosition = hoverOverViewHolder.getLayoutPosition()
            sections.add(
                toPosition,
                sections.removeAt(fromPosition)
            )
            filteredSections.add(
                toPosition,
                filteredSections.removeAt(fromPosition)
            )
            items.add(
                toPosition,
                items.removeAt(fromPosition)
            )
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun getItemCount(): Int = items.size

        /**
         * The view holder for a section tile in the grid.
         */
        inner class SectionViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(TocGridTile(parent.context)) {

            /**
             * Placeholder colors, chosen by position.
             */
            private val placeholderColors = intArrayOf(
                R.color.toc_tile_placeholder_1,
                R.color.toc_tile_placeholder_2,
                R.color.toc_tile_placeholder_3,
                R.color.toc_tile_placeholder_4,
            )

            private val tile: TocGridTile = itemView as TocGridTile

            private val optionsView: View = tile.findViewById(R.id.toc_grid_tile_options)

            init {
                tile.setOnClickListener { onTileClicked() }
            }

            /**
             * Calls [overrideOnTileClick] if it is set, otherwise opens the section of the tile.
             */
            private fun onTileClicked() {
                // A tile with no section ignores clicks.
                val section = tile.getSection() ?: return
                // When an override is given, it replaces opening the section entirely.
                overrideOnTileClick?.let { listener ->
                    listener(section)
                    return
                }

                SectionLauncher.fromSection(section).start(flipboardActivity, navFrom)
            }

            /**
             * Binds a section to this view holder.
             *
             * @param position The position of the section in the list of all sections available to bind. This is
             * also used by the view holder to choose a placeholder color.
             */
            fun bind(position: Int) {
                tile.getImageView().clear()

                // Placeholder colours cycle every four positions, so position 5 uses the second
                // colour.
                tile.setPlaceholderResId(placeholderColors[position % placeholderColors.size])

                val section = items[position]
                tile.setSection(section)

                // The listener is replaced on every bind because view holders are recycled for
                // other sections.
                optionsView.setOnClickListener { showOptionsMenu(section, it) }

                // Cover stories tiles get no options button.
                optionsView.visibility =
                    if (section.isCoverStories) {
                        // don't show options for cover stories
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
            }

            /**
             * Displays the options menu for a particular tile.
             *
             * @param section The section for which the options are being shown.
             * @param anchor The view that triggered the menu.
             */
            fun showOptionsMenu(section: Section, anchor: View) {
                val menu = OverflowMenu(flipboardActivity, anchor)

                // With cover stories shown, grid index 0 is cover stories and index 1 is already
                // at the top, so the option starts at index 2. Without them, only grid index 0 is
                // at the top, so it starts at index 1.
                val showMoveToTop = allowMoveToTopOption &&
                    getLayoutPosition() >= (if (showCoverStories) 2 else 1)
                // Move to top also requires the model to allow reordering.
                if (model.canReorder && showMoveToTop) {
                    menu.addItemById(R.string.action_sheet_move_to_top) {
                        // The target is user index 1, just after the first user section. As in
                        // onMoveDragged, the grid index is shifted by one when cover stories are
                        // hidden, so grid tile 3 becomes user index 4.
                        val sourceIndex = if (showCoverStories) {
                            getLayoutPosition()
                        } else {
                            getLayoutPosition() + 1
                        }
                        FlipboardManager.instance.user.moveSection(sourceIndex, 1, false)
                    }
                }

                if (section.isCustomFeed) {
                    val title = flipboardActivity.getString(R.string.action_sheet_edit_section_format, section.title)
                    menu.addItemByTitle(title) {
                        CustomFeedPresenter.launchWithSection(flipboardActivity, section, navFrom)
                    }
                }
                // When addHomeActions is false, the shared section actions are left out of the
                // menu.
                if (addHomeActions) {
                    SectionActions.showMenu(
                        menu,
                        flipboardActivity,
                        section,
                        UsageEvent.MethodEventData.overflow_menu,
                        "toc",
                        allowDeleteOption,
                    )
                }

                if (showUnfollowOption) {
                    // Unfollow stays enabled only while at least one other tile besides cover
                    // stories would remain. Without cover stories, 2 items enable it and 1
                    // disables it. With cover stories, 3 items are needed.
                    val shouldEnable = items.size > (if (!showCoverStories) 1 else 2)
                    menu.addEnabledItem(R.string.unfollow_button, shouldEnable) {
                        val dialog = DialogBuilder()
                        dialog.setTitleId(R.string.remove_subscription_alert_title)
                        dialog.setMessage(
                            StringFormatter.format(
                                flipboardActivity.getString(R.string.remove_subscription_alert_message),
                                section.title,
                            )
                        )
                        dialog.setPositiveButtonTextId(R.string.unfollow_button)
                        dialog.setNegativeButtonTextId(R.string.cancel_button)
                        // The section is unfollowed only when the positive button is pressed.
                        // Cancel does nothing.
                        dialog.setListener(object : DialogListener() {
                            override fun onPositiveClicked(dialog: DialogFragment) {
                                FlipboardManager.instance.user.unfollowSection(section, true, navFrom, null, null)
                            }
                        })
                        dialog.show(flipboardActivity, "unfollow_confirmation")
                    }
                }

                menu.show()
            }
        }
    }

    /**
     * Callback to compute the difference between two lists of [Section] objects.
     */
    private class SectionDiffCallback(
        private val oldList: List<Section>,
        private val newList: List<Section>,
        private val titlesChanged: Boolean
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        // Never equal when titles changed; otherwise equal when the section ids match.
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return !titlesChanged && areItemsTheSame(oldItemPosition, newItemPosition)
        }

        // Equal when the section ids match.
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // A position outside either list gives null, and two null ids count as the same item.
            val oldItem = oldList.getOrNull(oldItemPosition)?.remoteId
            val newItem = newList.getOrNull(newItemPosition)?.remoteId
            return oldItem == newItem
        }
    }

    companion object
}
