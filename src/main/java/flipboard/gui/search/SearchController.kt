/*
 * Runs a search screen: a view flipper switches among four pages (suggestions, typeahead, loading,
 * tabbed results), and typed text is debounced into autosuggest requests that fill the typeahead
 * page. Enter, a suggestion or typeahead tap, or an initial query goes through performSearch,
 * which fetches categories and hands them to showSearchResults to fill the pager tabs. Selecting a
 * tab loads more rows for that category lazily: social rows from a full search, story rows from a
 * section's event stream, and other tabs through "see more" requests. Shared flags tie these paths
 * together, resetResults clears them for each result set, and recent searches are kept as JSON in
 * preferences.
 */
package flipboard.gui.search

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.feed.GalleryItem
import app.prefs.PrefsDelegates
import app.prefs.ViewUtils
import com.jakewharton.rxbinding4.widget.textChanges
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity as AppActivity
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLSearchEditText
import flipboard.gui.search.FlipboardResultItem as TopicResultItem
import flipboard.gui.section.SectionLauncher
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.ConfigSettingHolder
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import observers.EmptyConsumer
import rx.LifecycleBinder
import text.ColorUtils2
import text.StringFormatter
import text.StringUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Controller for the search screen: the search input, suggestions, typeahead and the tabbed results.
 */
internal class SearchController(
    private val activity: AppActivity,
    searchQuery: String?,
    hideBackButton: Boolean,
    private val interceptItemClick: ((section: Section) -> Unit)?,
) {
    /**
     * Inflated without a parent; the host attaches it to its own layout.
     */
    val rootView: View
    private val searchInput: FLSearchEditText
    private val spinner: ProgressBar
    private val backButton: ImageButton
    private val resultViewFlipper: ViewFlipper
    private val suggestions: SearchSuggestionsController
    private val typeaheadView: TypeaheadView
    private val loadingView: View
    private val searchResultViewPager: ViewPager
    private val resultsAdapter: SearchResultsPagerAdapter
    private val tabView: View
    private var query = ""
    /**
     * Trimmed box text captured when a search starts; each analytics call reports it next to the
     * box's current text.
     */
    private var userInput = ""
    /**
     * Reset by each performSearch; handleOnItemClicked measures time to a result tap from it.
     */
    private var searchStartTime = System.currentTimeMillis()
    /**
     * Gate so the social tab fetches third-party results once per result set; a successful load
     * clears it, and an error or resetResults sets it again.
     */
    private var canSearchThirdParty = true

    /**
     * Largest number of rows any single category produced in showSearchResults. loadMoreResults
     * only requests more when a tab's last index is at most this value. resetResults does not
     * clear it, so it keeps the largest value seen across searches.
     */
    private var maxResultCount = 0

    /**
     * Whether opening the story tab should start a section load; true after resetResults and
     * recomputed on each FetchEnded event.
     */
    private var shouldLoadSection = true
    /**
     * Social rows grouped by category title, kept so a "show more" tap can insert the rows that
     * were held back after the first three.
     */
    private var pendingMoreItems: MutableMap<String, List<SearchListItem>> = LinkedHashMap()

    /**
     * Start time of the last story refresh or load-more, used for the request duration in
     * analytics.
     */
    private var sectionStartTime = 0L
    /**
     * Section behind the story tab; reachEndOfList loads further pages from it.
     */
    private var currentSection: Section? = null
    /**
     * Remote id of the first story result, recorded by showSearchResults and opened by
     * loadStoryResults.
     */
    private var storySectionId: String? = null
    /**
     * Subscription to the story section's events; resetResults disposes it so events from an
     * earlier search cannot write into new results.
     */
    private var searchDisposable: Disposable? = null
    /**
     * Last term handled, shared by the text watcher and performSearch so the same trimmed term
     * never triggers a second autosuggest request.
     */
    private var lastSearchTerm = ""
    /**
     * Set just before a programmatic setText so that the text watcher drops that one change.
     */
    private var ignoreTextChange = false

    init {
        rootView = LayoutInflater.from(activity).inflate(R.layout.search_view_new, null)
        searchInput = rootView.findViewById(R.id.search_view_input)
        spinner = rootView.findViewById(R.id.search_view_spinner)
        backButton = rootView.findViewById(R.id.search_view_back_button)
        resultViewFlipper = rootView.findViewById(R.id.search_view_result_view_flipper)
        // Suggestion taps and typeahead taps both go straight into performSearch with the nav
        // source each page supplies.
        suggestions = SearchSuggestionsController(activity) { query, navFrom ->
            performSearch(query, navFrom)
        }
        typeaheadView = TypeaheadView(activity) { query, navFrom ->
            performSearch(query, navFrom)
        }
        loadingView =
            LayoutInflater.from(activity).inflate(R.layout.search_result_loading_view, null)
        loadingView.findViewById<FLBusyView>(R.id.search_result_loading_spinner).indeterminateDrawable
            .colorFilter = ColorUtils2.getColorFilter(activity, R.color.brand_red)
        // Hidden here; performSearch shows it and finishLoading hides it again.
        loadingView.visibility = View.GONE
        // The pager adapter gets these methods as callbacks, so clicks, "see more" rows and
        // reaching the end of a list in any page call back into this controller.
        resultsAdapter = SearchResultsPagerAdapter(
            activity,
            ::seeMoreSearch,
            ::seeMoreNavigate,
            ::seeMoreSocial,
            ::handleOnItemClicked,
            ::handleOnSocialMoreItemClicked,
            ::reachEndOfList,
        )
        tabView = LayoutInflater.from(activity).inflate(R.layout.search_result_tab_view, null)
        searchResultViewPager = tabView.findViewById(R.id.search_result_tab_view_pager)
        searchResultViewPager.adapter = resultsAdapter
        tabView.findViewById<TabLayout>(R.id.search_result_tab_title_tabs).setupWithViewPager(searchResultViewPager)
        // Starts every page with a single EmptyStateItem before any search has run.
        resetResults()
        searchResultViewPager.addOnPageChangeListener(object :
            androidx.viewpager.widget.ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            // Each tab selection loads that category lazily: social uses loadSocialResults, story
            // uses loadStoryResults, and profile, magazine and topic use loadMoreResults. Any
            // other category is left as it is. Every selection is then logged as "tap_" plus the
            // lowercased tab title.
            override fun onPageSelected(position: Int) {
                when (resultsAdapter.categoryAt(position)) {
                    "social" -> loadSocialResults(position)
                    "profile" -> loadMoreResults(position)
                    "magazine" -> loadMoreResults(position)
                    "story" -> loadStoryResults(position)
                    "topic" -> loadMoreResults(position)
                }
                val categoryName = resultsAdapter.getPageTitle(position).toString()
                SearchEvents.trackInteract(
                    readSearchBoxText(),
                    userInput,
                    "tap_${categoryName.lowercase(Locale.getDefault())}",
                )
            }
        })

        spinner.indeterminateDrawable.colorFilter = ColorUtils2.getColorFilter(activity, R.color.brand_red)
        backButton.colorFilter = ColorUtils2.getColorFilter(
            ViewUtils.resolveAttrColor(
                activity,
                R.attr.buttonReducedContrast,
            ),
        )
        // With the back button hidden, the button shows a search icon and gets no click listener.
        if (hideBackButton) {
            backButton.setImageDrawable(ViewUtils.getDrawable(activity, R.drawable.ic_search_black_24px))
        } else {
            backButton.setOnClickListener { view -> onBackButtonClick(view) }
        }
        ViewUtils.focusAndShowKeyboard(searchInput)
        // The order of these additions gives child indices 0 to 3, which must match SearchPage
        // indices, because showContentPage switches pages by index.
        resultViewFlipper.addView(suggestions.recyclerView_)
        resultViewFlipper.addView(typeaheadView.recyclerView)
        resultViewFlipper.addView(loadingView)
        resultViewFlipper.addView(tabView)
        showContentPage(SearchPage.SUGGESTIONS)
        // Text changes are debounced by ON_TEXT_CHANGE_DELAY. switchMap disposes the previous
        // autosuggest request when newer text arrives, so only the latest term's typeahead results
        // are posted.
        StringUtils.applySchedulers(
            searchInput.textChanges()
                .debounce(ON_TEXT_CHANGE_DELAY, TimeUnit.MILLISECONDS),
        )
            .switchMap { charSequence ->
                val searchTerm = charSequence.toString().trim()
                // Consumes the flag set by performSearch, so writing the chosen query into the box
                // does not start an autosuggest request.
                if (ignoreTextChange) {
                    ignoreTextChange = false
                    return@switchMap Observable.empty()
                }
                // Trimming makes "cats " equal "cats", so adding a space, or text that matches the
                // term performSearch just stored, sends no request.
                if (lastSearchTerm == searchTerm) {
                    return@switchMap Observable.empty()
                }
                lastSearchTerm = searchTerm

                // A non-empty term shows the spinner and requests autosuggest results for it.
                if (searchTerm.isNotEmpty()) {
                    var shouldEmptyTypeaheadResults = true
                    // Show loading spinner.
                    spinner.visibility = View.VISIBLE

                    StringUtils.applySchedulers(
                        FlipboardManager.instance.configProvider.searchSectionsByType(
                            searchTerm,
                            "autosuggest",
                        ),
                    )
                        .doOnNext { searchResponse ->
                            // Update suggestion view when user is typing.
                            SearchEvents.eventBus.post(
                                SearchEvents.SearchEvent.TypeaheadResults(
                                    searchResponse.searchResultItems,
                                    searchTerm,
                                ),
                            )
                            showContentPage(SearchPage.TYPEAHEAD)
                            // Records that a response arrived, so doFinally does not overwrite the
                            // typeahead page with an empty list.
                            shouldEmptyTypeaheadResults = false
                        }
                        .doFinally {
                            // Clear suggestions if no typeahead results arrived.
                            if (shouldEmptyTypeaheadResults) {
                                // doFinally also runs on error, and when switchMap disposes this
                                // request for newer text, so in those cases an empty list is
                                // posted for this term.
                                SearchEvents.eventBus.post(
                                    SearchEvents.SearchEvent.TypeaheadResults(
                                        emptyList<SearchResultItem>(),
                                        searchTerm,
                                    ),
                                )
                                showContentPage(SearchPage.TYPEAHEAD)
                            }
                            // Hide loading spinner.
                            spinner.visibility = View.GONE
                        }
                } else {
                    // An empty box returns to the suggestions page and makes no request.
                    showContentPage(SearchPage.SUGGESTIONS)
                    Observable.empty()
                }
            }
            .subscribe(EmptyConsumer())
        // The listener returns false, so key events still reach the input.
        searchInput.setOnKeyListener { view, keyCode, event -> onSearchKey(view, keyCode, event) }
        SearchEvents.trackBarEntered()

        // Run the initial query if one was passed in
        if (searchQuery?.isNotEmpty() == true) {
            // performSearch then replaces userInput with the box text and writes the trimmed query
            // into the box.
            userInput = searchQuery
            performSearch(searchQuery.trim(), "main_search")
        }
    }

    /**
     * Rebuilds every results tab from one category response. Tab 0 gets a header, the rows and a
     * more-row for each category. A category that has its own tab also fills that tab. Example:
     * "magazine" with 4 titled items, a moreResult and a tab at position 2. Tab 0 gains a header,
     * 4 rows and a CategoryItem, which adds 5 to resultCount. Tab 2 gets the 4 rows plus a
     * MoreResultsItem, and maxResultCount becomes at least 4.
     */
    private fun showSearchResults(
        searchTerm: String,
        userInput: String,
        duration: Long,
        navFrom: String,
        categories: List<SearchResultCategory>?,
    ) {
        // Chooses the tab to open: social when the detector flags the query, profile for "@",
        // topic for "#", otherwise the first tab.
        val scrollToTab = if (SocialSearchDetector.instance.isSocialQuery(
                searchTerm,
            )
        ) {
            resultsAdapter.positionForCategory("social")
        } else if (searchTerm.contains("@")) {
            resultsAdapter.positionForCategory("profile")
        } else if (searchTerm.contains("#")) {
            resultsAdapter.positionForCategory("topic")
        } else {
            0
        }
        searchResultViewPager.setCurrentItem(scrollToTab, true)
        // Scrolls each attached page back to the top; the cast requires every pager child to be a
        // RecyclerView.
        for (ii in 0 until searchResultViewPager.childCount) {
            (searchResultViewPager.getChildAt(ii) as RecyclerView).scrollToPosition(0)
        }
        // Clears the previous story subscription, flags and page rows before the new rows are
        // written.
        resetResults()
        var resultCount = 0
        var numCategories = 0
        var topResultItems: Map<String, List<SearchResultItem>> =
            emptyMap()
        if (categories?.isNotEmpty() == true) {
            val topResultTabItems = mutableListOf<SearchListItem>()
            // Story results are dropped entirely unless the config setting enables story search.
            val filteredCategories = if (ConfigSettingHolder.getConfigSetting().enableStorySearch) {
                categories
            } else {
                categories.filter {
                    it.category != "story"
                }
            }
            filteredCategories.forEach { category ->
                if (category.category == "top_result") {
                    topResultItems = category.searchResultItems.groupBy { it.feedType }
                    numCategories = 1
                }
                val itemRows = mutableListOf<SearchListItem>()
                // Runs when some feedType key equals this category's name. It then takes every
                // group whose feedTypeLabels entry names this category and removes those groups so
                // each is placed once. Their rows go ahead of the category's own rows.
                if (topResultItems.containsKey(category.category)) {
                    val tabResults = topResultItems.filterKeys { key ->
                        SearchEvents.feedTypeLabels[key] == category.category
                    }
                    topResultItems = topResultItems.minus(tabResults.keys)
                    val tabResultItems = tabResults.flatMap { (_, searchResultsForType) ->
                        searchResultsForType.map { toResultRow(it) }
                    }
                    itemRows.addAll(tabResultItems)
                }
                // Only titled items become rows.
                itemRows.addAll(toItemRows(category))
                if (itemRows.isNotEmpty()) {
                    maxResultCount = max(maxResultCount, itemRows.size)
                    // positionForCategory returns -1 when the category has no tab; its rows then
                    // appear only on tab 0.
                    val tabPosition = resultsAdapter.positionForCategory(category.category)
                    val hasTab = tabPosition != -1

                    // Tab 0 gets a header, then the rows, for each category that produced rows.
                    topResultTabItems.add(HeaderItem(category.categoryTitle, false))
                    topResultTabItems.addAll(itemRows)
                    resultCount += itemRows.size
                    // With a dedicated tab, the more-row is a CategoryItem; without one, it is a
                    // MoreResultsItem carrying the moreResult token so more rows can load in
                    // place.
                    if (category.moreResult != null) {
                        topResultTabItems.add(
                            if (hasTab) {
                                CategoryItem(
                                    category.category,
                                    category.categoryTitle,
                                )
                            } else {
                                MoreResultsItem(
                                    category.category,
                                    category.categoryTitle,
                                    category.moreResult,
                                    isSocialResult = false,
                                )
                            },
                        )
                        resultCount += 1
                    }
                    if (hasTab) {
                        // Without an interceptor, the story tab is not filled here. The first
                        // story result's remoteid becomes the section id that loadStoryResults
                        // opens when the tab is selected.
                        if ((interceptItemClick == null) && (category.category == SearchResultItem.FEED_TYPE_STORY)) {
                            storySectionId = category.searchResultItems[0].remoteid.toString()
                            // Story results are loaded from the section when the story tab is opened.
                            return@forEach
                        }
                        // The tab's own copy ends with a MoreResultsItem, which loadMoreResults
                        // looks for when the tab is selected.
                        if (category.moreResult != null) {
                            itemRows.add(
                                MoreResultsItem(
                                    category.category,
                                    category.categoryTitle,
                                    category.moreResult,
                                    isSocialResult = false,
                                ),
                            )
                        }
                        setTabItems(tabPosition, itemRows)
                    }
                }
            }
            // Add any top results that don't have a category into the appropriate tabs
            topResultItems.forEach { (feedType, topResult) ->
                val categoryFeedType = SearchEvents.feedTypeLabels[feedType]
                // Top-result groups left over after the loop go to the tab their feedTypeLabels
                // entry names, replacing whatever the loop placed in that tab.
                if (categoryFeedType != null) {
                    val tabPosition = resultsAdapter.positionForCategory(categoryFeedType)
                    if (tabPosition != -1) {
                        setTabItems(
                            tabPosition,
                            topResult.map { toResultRow(it) },
                        )
                    }
                }
            }
            // Tab 0 is written last, with the combined list of headers, rows and more-rows.
            setTabItems(0, topResultTabItems)
        }

        // Tells the pager that pages and titles may have changed after the rows were rewritten.
        resultsAdapter.notifyDataSetChanged()
        // The count includes every row plus each more-row added to tab 0.
        SearchEvents.trackResults(
            searchTerm,
            userInput,
            resultCount,
            "initial_search",
            numCategories,
            navFrom,
            duration,
            success = 1,
        )
    }

    /**
     * Requests the next page for a tab only when its last row is a MoreResultsItem and its last
     * index is at most maxResultCount. Example: 4 rows plus a more-row gives lastIndex 4; with
     * maxResultCount 4 the request goes out and is inserted at position 4.
     */
    private fun loadMoreResults(tabPosition: Int) {
        val tabItems = resultsAdapter.pageItems[tabPosition]
        val lastItem = tabItems.lastOrNull()
        val lastIndex = tabItems.lastIndex
        val loadMore = (lastIndex <= maxResultCount)
        if (lastItem is MoreResultsItem && loadMore) {
            seeMoreSearch(lastItem.category, lastItem.moreResult, lastIndex)
        }
    }

    /**
     * Drops null or untitled items and converts the rest to rows. The list is mutable so callers
     * can append a MoreResultsItem.
     */
    private fun toItemRows(category: SearchResultCategory): MutableList<SearchListItem> {
        val itemRows = mutableListOf<SearchListItem>()
        val filteredItems = category.searchResultItems.filter {
            // verify each item has a title
            !it?.title.isNullOrEmpty()
        }.map {
            toResultRow(it)
        }
        itemRows.addAll(filteredItems)
        return itemRows
    }

    /**
     * Untrimmed box text, reported in analytics next to userInput.
     */
    private fun readSearchBoxText(): String {
        return searchInput.text.toString()
    }

    /**
     * Keyword-search results without an interceptor switch to the story tab and return before any
     * analytics. Other results are turned into a Section for the interceptor, or launched
     * directly. Position 1 on tab 0 is the first row under the leading header, so only that tap
     * counts as the top result.
     */
    private fun handleOnItemClicked(listPosition: Int, searchResultItem: SearchResultItem) {
        if (interceptItemClick == null && searchResultItem.feedType == SearchResultItem.FEED_TYPE_KEYWORD_SEARCH) {
            searchResultViewPager.setCurrentItem(resultsAdapter.positionForCategory("story"), true)
            return
        }
        if (interceptItemClick != null) {
            val section = FlipboardManager.instance.user.getSectionById(
                searchResultItem.remoteid.toString(), searchResultItem.feedType, searchResultItem.title,
                searchResultItem.service, searchResultItem.imageURL, false,
            )
            interceptItemClick.invoke(section)
        } else {
            SectionLauncher.fromSearchResult(searchResultItem).start(
                activity,
                navFrom = "main_search",
            )
        }
        val currentTab = searchResultViewPager.currentItem
        val tabName = resultsAdapter.getPageTitle(currentTab).toString()
        val timeSinceSearchStarted = System.currentTimeMillis() - searchStartTime
        val isTopResult = (currentTab == 0) && (listPosition == 1)
        SearchEvents.trackNavigate(
            readSearchBoxText(),
            userInput,
            listPosition,
            searchResultItem,
            if (isTopResult) 1 else 0,
            "${tabName.lowercase(Locale.getDefault())}_tab",
            timeSinceSearchStarted,
        )
    }

    /**
     * Runs only when shouldLoadSection is set and a story section id exists. It shows a
     * LoadingItem, listens to the section's events for as long as the pager is bound, and collects
     * gallery items between FetchStarted and FetchEnded. The collected items are then inserted
     * before the tab's last row.
     */
    private fun loadStoryResults(tabPosition: Int) {
        val sectionIdentifier = storySectionId
        if (shouldLoadSection && sectionIdentifier != null) {
            val section = FlipboardManager.instance.user.getSectionById(sectionIdentifier)
            currentSection = section
            setTabItems(tabPosition, listOf(LoadingItem()))
            val validItems = mutableListOf<GalleryItem<FeedItem>>()
            searchDisposable =
                StringUtils.applySchedulers(
                    LifecycleBinder.bind(
                        section.events().observe(),
                        searchResultViewPager,
                    )
                        .filter { event ->
                            event is Section.Event.FetchStarted || event is Section.Event.ItemAdded || event is Section.Event.FetchEnded
                        },
                )
                    .subscribe { event ->
                        if (event is Section.Event.FetchStarted) {
                            // Each fetch starts a fresh batch, so rows from an earlier fetch are
                            // not inserted again.
                            validItems.clear()
                        } else if (event is Section.Event.ItemAdded) {
                            val validItem = event.item.toValidItem()
                            if (validItem is GalleryItem<*>) {
                                validItems.add(validItem as GalleryItem<FeedItem>)
                            }
                        } else if (event is Section.Event.FetchEnded) {
                            val itemRows: List<SearchListItem> =
                                if (resultsAdapter.pageItems[tabPosition].getOrNull(0) is LoadingItem && validItems.isEmpty()) {
                                    listOf(EmptyStateItem())
                                } else {
                                    validItems.map { SectionPostItem(section, it) }
                                }
                            // Inserts at the index of the tab's current last row.
                            appendMoreItems(itemRows, tabPosition, resultsAdapter.pageItems[tabPosition].size - 1)
                            val isMore = event.isLoadMore
                            // After a first fetch this becomes false, so reopening the tab does
                            // not refetch. It is true again only after a load-more fetch that
                            // returned no valid items.
                            shouldLoadSection = isMore && validItems.isEmpty()
                            // A first fetch counts as one request and a load-more fetch as zero;
                            // the medium comes from event.isMore.
                            val numRequests = if (isMore) 0 else 1
                            val medium = if (event.isMore) "more_article_request" else "article_search"
                            val requestDuration = System.currentTimeMillis() - sectionStartTime
                            SearchEvents.trackResults(
                                readSearchBoxText(),
                                userInput,
                                validItems.size,
                                medium,
                                0,
                                "main_search",
                                requestDuration,
                                numRequests,
                            )
                        }
                    }
            // The refresh starts only after the subscription exists, so its FetchStarted event is
            // not missed.
            FeedUpdater.refreshSection(section, wasAutoRefresh = false, isNgl = false)
            sectionStartTime = System.currentTimeMillis()
        }
    }

    /**
     * Runs only while the story tab is showing and its section is not already loading. It adds a
     * spacer row and asks the section for more; new items arrive through the subscription made in
     * loadStoryResults.
     */
    private fun reachEndOfList() {
        val section = currentSection
        if (section != null) {
            val tabPosition = resultsAdapter.positionForCategory("story")
            if (searchResultViewPager.currentItem == tabPosition) {
                if (!section.isLoading) {
                    resultsAdapter.adapterAt(tabPosition)?.let { adapter ->
                        val newTabItems = adapter.withSpacerItems(listOf(SpacerItem()))
                        resultsAdapter.pageItems[tabPosition] = newTabItems
                    }
                    FeedUpdater.loadMoreForSection(section, false)
                    sectionStartTime = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Also runs from init before any search. It disposes the story subscription, clears the story
     * state, re-enables story and social loading, and puts one EmptyStateItem on every page.
     */
    private fun resetResults() {
        searchDisposable?.dispose()
        searchDisposable = null
        storySectionId = null
        currentSection = null
        shouldLoadSection = true
        canSearchThirdParty = true
        for (ii in 0 until resultsAdapter.count) {
            val tabItems = listOf(EmptyStateItem())
            resultsAdapter.pageItems[ii] = tabItems
            resultsAdapter.adapterAt(ii)?.setItems(tabItems)
        }
    }

    /**
     * lastSearchTerm is set even for an empty term, so the text watcher will not request
     * autosuggest for it. Example: tapping "Cats" while the box holds "cats" leaves the box alone;
     * with any other text, ignoreTextChange is set and the box is rewritten. The recent search is
     * saved as soon as the request starts, without waiting for the response.
     */
    private fun performSearch(queryTerm: String, navFrom: String) {
        ViewUtils.hideKeyboard(searchInput)
        lastSearchTerm = queryTerm
        if (queryTerm.isEmpty()) {
            return
        }
        val requestStartTime = System.currentTimeMillis()
        searchStartTime = requestStartTime
        userInput = searchInput.text.toString().trim()
        // Keep the input in sync with the query; the text watcher skips this change.
        if (queryTerm.lowercase(Locale.getDefault()) != searchInput.text.toString().trim().lowercase(Locale.getDefault())) {
            ignoreTextChange = true
            searchInput.setText(queryTerm)
        }
        // The loading page stays up until doOnNext switches to results; finishLoading handles the
        // error case.
        showContentPage(SearchPage.LOADING)
        loadingView.visibility = View.VISIBLE
        StringUtils.applySchedulers(FlipboardManager.instance.configProvider.searchCategoriesByQuery(queryTerm))
            .doOnNext { searchResponse ->
                val requestDuration = System.currentTimeMillis() - requestStartTime
                showSearchResults(queryTerm, userInput, requestDuration, navFrom, searchResponse)
                showContentPage(SearchPage.SEARCH_RESULTS)
            }
            .doOnError {
                // On error only a toast and a failed-result event follow; finishLoading then
                // leaves the loading page.
                showSearchError()
                val requestDuration = System.currentTimeMillis() - requestStartTime
                SearchEvents.trackResults(
                    queryTerm,
                    userInput,
                    0,
                    "initial_search",
                    0,
                    navFrom,
                    requestDuration,
                    success = 0,
                )
            }
            .doFinally {
                finishLoading()
            }
            .subscribe(EmptyConsumer())
        saveRecentSearch(queryTerm)
    }

    /**
     * After a success the results page is already showing, so nothing changes. After an error the
     * flipper is still on the loading page and falls back to suggestions.
     */
    private fun finishLoading() {
        loadingView.visibility = View.GONE
        if (resultViewFlipper.displayedChild == SearchPage.LOADING.index) {
            showContentPage(SearchPage.SUGGESTIONS)
        }
    }

    /**
     * Categories without a tab are ignored.
     */
    private fun seeMoreNavigate(seeMoreCategory: String) {
        val tabPosition = resultsAdapter.positionForCategory(seeMoreCategory)
        if (tabPosition != -1) {
            searchResultViewPager.setCurrentItem(tabPosition)
        }
    }

    /**
     * Fetches the next page of one category, using the lowercased, trimmed box text, and inserts
     * it at listPosition in that category's tab. An unknown category falls back to tab 0. Only the
     * first returned category is used, and it gets a new MoreResultsItem when it has a further
     * moreResult.
     */
    private fun seeMoreSearch(
        seeMoreCategory: String,
        seeMore: String,
        listPosition: Int,
    ) {
        val requestStartTime = System.currentTimeMillis()
        val tabPosition = resultsAdapter.positionForCategory(seeMoreCategory).let { if (it == -1) 0 else it }
        StringUtils.applySchedulers(
            FlipboardManager.instance.configProvider.searchSeeMoreCategories(
                searchQuery = searchInput.text.toString().trim().lowercase(Locale.getDefault()),
                searchType = seeMore,
            ),
        )
            .doOnNext { searchResultCategories ->
                if (searchResultCategories.isNotEmpty()) {
                    val searchResultCategory = searchResultCategories[0]
                    val moreItems = toItemRows(searchResultCategory)
                    val moreSeeMore = searchResultCategory.moreResult
                    if (moreSeeMore != null) {
                        moreItems.add(
                            MoreResultsItem(
                                searchResultCategory.category,
                                searchResultCategory.categoryTitle,
                                moreSeeMore,
                                isSocialResult = false,
                            ),
                        )
                    }
                    appendMoreItems(moreItems, tabPosition = tabPosition, listPosition = listPosition)
                }
                val responseTime = System.currentTimeMillis() - requestStartTime
                // The logged count is the first category's raw item count, before untitled items
                // are dropped.
                SearchEvents.trackResults(
                    readSearchBoxText(),
                    userInput,
                    searchResultCategories.firstOrNull()?.searchResultItems?.size ?: 0,
                    "more_results",
                    0,
                    "main_search",
                    responseTime,
                    success = 1,
                )
            }
            .doOnError {
                showSearchError()
                val responseTime = System.currentTimeMillis() - requestStartTime
                SearchEvents.trackResults(
                    readSearchBoxText(),
                    userInput,
                    0,
                    "more_results",
                    0,
                    "main_search",
                    responseTime,
                    success = 0,
                )
            }
            .subscribe(EmptyConsumer())
    }

    /**
     * Inserts the rows that the social tab held back after the first three of a category. Example:
     * 7 rows under one title append the last 4. The entry is removed first, so a second tap on the
     * same title adds nothing.
     */
    private fun seeMoreSocial(moreResult: String, position: Int) {
        val moreItems = pendingMoreItems[moreResult]
        if (moreItems != null) {
            pendingMoreItems.remove(moreResult)
            val takeCount = moreItems.size - 3
            if (takeCount > 0) {
                appendMoreItems(
                    moreItems.takeLast(takeCount),
                    tabPosition = resultsAdapter.positionForCategory("social"),
                    listPosition = position,
                )
            }
        }
    }

    private fun showSearchError() {
        ViewUtils.showToast(activity, R.string.something_wrong_error_message)
    }

    /**
     * Writes displayedChild only when the page actually changes.
     */
    private fun showContentPage(contentPage: SearchPage) {
        if (resultViewFlipper.displayedChild != contentPage.index) {
            resultViewFlipper.displayedChild = contentPage.index
        }
    }

    /**
     * Topics and magazines get their own row types; every other feed type is shown as a user row.
     */
    private fun toResultRow(item: SearchResultItem): SearchListItem {
        return when {
            item.feedType == SearchResultItem.FEED_TYPE_TOPIC -> TopicResultItem(item)
            item.feedType == SearchResultItem.FEED_TYPE_MAGAZINE -> MagazineResultItem(item)
            else -> UserResultItem(item)
        }
    }

    /**
     * Does nothing while the page's adapter is absent. Otherwise the adapter inserts the rows, and
     * the list it returns is stored in pageItems so later reads see the new rows.
     */
    private fun appendMoreItems(
        moreItems: List<SearchListItem>,
        tabPosition: Int,
        listPosition: Int,
    ) {
        val currentAdapter = resultsAdapter.adapterAt(tabPosition) ?: return
        val newTabItems = currentAdapter.insertMoreItems(moreItems, listPosition)
        resultsAdapter.pageItems[tabPosition] = newTabItems
    }

    /**
     * Moves the lowercased term to the front of at most RECENT_SEARCH_LIMIT entries. Example:
     * [a,b,c,d,e] with "f" drops "e" and gives [f,a,b,c,d]; with "c" it gives [c,a,b,d,e]. It then
     * posts a SearchClosed event.
     */
    private fun saveRecentSearch(query: String) {
        val searchTerm = query.lowercase(Locale.getDefault())
        val recentSearches = PrefsDelegates.getString(SettingsPreferences.settingsPrefs, RECENT_SEARCH_SUGGESTIONS)
        val recentSearchList: MutableList<String> =
            if (recentSearches.isNullOrBlank()) ArrayList() else JsonUtils.listFromJson(
                recentSearches,
                RecentSearchesType(),
            )
        if (recentSearchList.isNotEmpty()) {
            if (recentSearchList.contains(searchTerm)) {
                recentSearchList.remove(searchTerm)
            } else if (recentSearchList.size == RECENT_SEARCH_LIMIT) {
                recentSearchList.removeAt(RECENT_SEARCH_LIMIT - 1)
            }
        }
        recentSearchList.add(0, searchTerm)
        SettingsPreferences.settingsPrefs.edit().putString(
            RECENT_SEARCH_SUGGESTIONS,
            JsonUtils.toJson(recentSearchList),
        ).apply()
        SearchEvents.eventBus.post(SearchEvents.SearchEvent.SearchClosed())
    }

    /**
     * Keeps pageItems and the live page adapter in step; later steps such as loadMoreResults read
     * pageItems.
     */
    private fun setTabItems(tabPosition: Int, tabItems: List<SearchListItem>) {
        resultsAdapter.pageItems[tabPosition] = tabItems
        resultsAdapter.adapterAt(tabPosition)?.setItems(tabItems)
    }

    /**
     * Analytics only; the row expansion itself goes through seeMoreSocial.
     */
    private fun handleOnSocialMoreItemClicked(serviceId: String) {
        SearchEvents.trackInteract(
            readSearchBoxText(),
            userInput,
            "more_$serviceId",
        )
    }

    private fun onBackButtonClick(view: View) {
        activity.finish()
    }

    /**
     * Runs only while canSearchThirdParty is true. It drops "flipboard" and untitled items, sorts
     * by list weight, and groups by category list. Within each list it sorts by item weight and
     * groups by title. Each title gets a header, up to 3 rows, and a "show N more" item when there
     * are more. Example: 5 items give a header, 3 rows and "2 more", so itemCount rises by 4.
     */
    private fun loadSocialResults(tabPosition: Int) {
        searchInput.text?.trim()?.toString()?.let { queryText ->
            if (canSearchThirdParty) {
                setTabItems(tabPosition, listOf(LoadingItem()))
                val requestStartTime = System.currentTimeMillis()
                FlipboardManager.instance.configProvider.fullSearchItems(queryText).toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { searchResultItems ->
                        pendingMoreItems.clear()
                        val moreItems = mutableListOf<SearchListItem>()
                        var itemCount = 0
                        searchResultItems.filter {
                            it.service != "flipboard" && !it.title.isNullOrEmpty()
                        }.sortedByDescending { it.categoryListWeight }.groupBy { searchItem ->
                            // Group by category list
                            searchItem.categoryList
                        }.forEach {
                            // Sort by each item's weight
                            val sortedCategories = it.value.sortedByDescending { item ->
                                item.categoryWeight
                            }.groupBy { item ->
                                // Group by category title
                                item.categoryTitle
                            }.mapValues { results -> results.value.map { searchResultItem -> UserResultItem(searchResultItem) } }
                            // Full row lists are kept by title for seeMoreSocial; a title repeated
                            // under another category list replaces the earlier entry.
                            pendingMoreItems.putAll(sortedCategories)
                            sortedCategories.forEach { category ->
                                moreItems.add(HeaderItem(category.key, false))
                                val remainingItems = category.value.take(3)
                                moreItems.addAll(remainingItems)
                                itemCount += remainingItems.size
                                val itemCategoryCount = category.value.size
                                if (itemCategoryCount > 3) {
                                    val moreItemText = StringFormatter.format(
                                        activity.resources.getString(R.string.show_n_more_results_format),
                                        itemCategoryCount - 3,
                                    )
                                    // The title is passed as the moreResult key, matching the key
                                    // in pendingMoreItems, along with the first row's service.
                                    moreItems.add(
                                        MoreResultsItem(
                                            "social",
                                            moreItemText,
                                            category.key,
                                            isSocialResult = true,
                                            (category.value.first() as UserResultItem).searchResultItem.service,
                                        ),
                                    )
                                    itemCount += 1
                                }
                            }
                        }
                        if (moreItems.isEmpty()) {
                            setTabItems(tabPosition, listOf(EmptyStateItem()))
                        } else {
                            setTabItems(tabPosition, moreItems)
                        }
                        // Set after a success so that returning to the tab does not refetch before
                        // resetResults.
                        canSearchThirdParty = false
                        val requestDuration = System.currentTimeMillis() - requestStartTime
                        SearchEvents.trackResults(
                            readSearchBoxText(),
                            userInput,
                            itemCount,
                            "third_party_search",
                            0,
                            "main_search",
                            requestDuration,
                            success = 1,
                        )
                    }
                    .doOnError {
                        showSearchError()
                        // Re-enabled after an error, so selecting the tab again retries.
                        canSearchThirdParty = true
                        setTabItems(tabPosition, listOf(EmptyStateItem()))
                        val responseTime = System.currentTimeMillis() - requestStartTime
                        SearchEvents.trackResults(
                            readSearchBoxText(),
                            userInput,
                            0,
                            "third_party_search",
                            0,
                            "main_search",
                            responseTime,
                            success = 0,
                        )
                    }
                    .doFinally {
                        // Runs after success or error and posts a SearchOpened event.
                        onSearchCancelled()
                    }
                    .subscribe(EmptyConsumer())
            }
        }
    }

    /**
     * A key-down Enter searches the trimmed box text. Returning false leaves the event unconsumed.
     */
    private fun onSearchKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            val query = searchInput.text.toString().trim()
            performSearch(query, "main_search")
        }
        return false
    }

    /**
     * Posts SearchOpened on the shared event bus.
     */
    private fun onSearchCancelled() {
        SearchEvents.eventBus.post(SearchEvents.SearchEvent.SearchOpened())
    }

    fun getRootViewCompat(): View {
        return rootView
    }

    /**
     * Indices must match the order in which init adds the flipper's children.
     */
    enum class SearchPage(val index: Int) {
        SUGGESTIONS(0),
        TYPEAHEAD(1),
        LOADING(2),
        SEARCH_RESULTS(3),
    }

    companion object {
        /**
         * Upper bound on stored recent searches; saveRecentSearch drops the last entry at this
         * size.
         */
        const val RECENT_SEARCH_LIMIT: Int = 5

        /**
         * Preference key holding the recent searches as a JSON list.
         */
        const val RECENT_SEARCH_SUGGESTIONS: String = "recent_search_suggestions"
        const val ON_TEXT_CHANGE_DELAY: Long = 250 // milliseconds
    }
}
