/*
 * Holds the state for building a new custom feed or editing an existing one: title, description,
 * ranking, chosen sources and inclusion or exclusion filters. Each is exposed as Compose state or
 * a StateFlow for the pages to read. Typed search text is debounced and sent to the repositories,
 * and the results go into searchResults, shaped by whichever page (AddSources or AddFilters) is
 * current when the response arrives. Adding or removing a source runs syncSourceSelections, and
 * adding or removing a filter runs refreshFilteredSources. initializeFeedEditing fills
 * editingFeed, and saveFeed then updates that board, or creates a new one when none was loaded.
 */
package customfeed

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.customFeed.WebdomainRepository
import com.flipboard.networking.flap.response.SectionLink
import flipboard.gui.section.SectionLauncher
import flipboard.service.BoardFeedRequest
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdateRequest
import flipboard.service.UserData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import qd.BoardRanking
import qd.SourceKind
import sd.AdViewabilityTracker
import so.ListUtils
import resource.Resource

/**
 * The two lambdas are called once, during construction, to fill currentUserName and
 * currentUserImageUrl, so later changes to the user are not reflected. The image lambda always
 * receives the same fixed argument.
 */
class CustomFeedViewModel(
    private val boardRepository: BoardRepository,
    private val sourcesRepository: SourcesRepository,
    private val webdomainRepository: WebdomainRepository,
    private val getCurrentUserImageUrl: (String) -> String,
    private val getCurrentUserDisplayName: () -> String,
) : ViewModel() {

    /**
     * Null means a new feed is being created. Only a successful fetch in initializeFeedEditing
     * sets it. isEditing, hasUnsavedChanges, saveFeed and updateFeed all branch on it.
     */
    private var editingFeed: ExistingBoardInfo? = null

    /**
     * querySources reads this both before and after its network call, so the page current when the
     * response arrives decides which state is updated.
     */
    var screen: CustomFeedPage by mutableStateOf(CustomFeedPage.Landing)

    /**
     * Every writer uses copy(...) to change single fields, except initializeFeedEditing, which
     * replaces the whole value.
     */
    private val uiState = MutableStateFlow(LandingPageUiState())
    val uiStateFlow: StateFlow<LandingPageUiState> = uiState

    /**
     * Membership is by equality: addSource skips an equal item and removeSource drops the first
     * equal one. On create, only the ids of these sources are sent.
     */
    private val selectedSources = MutableStateFlow<List<FeedSource>>(emptyList())
    val selectedSourcesFlow: StateFlow<List<FeedSource>> = selectedSources

    var title by mutableStateOf("")

    var description by mutableStateOf("")

    var ranking by mutableStateOf(BoardRanking.personalized)

    val currentUserName = getCurrentUserDisplayName()

    val currentUserImageUrl = getCurrentUserImageUrl("flipboard")

    /**
     * Starts as Loading until a search, clear or reset moves it on. addRssFeed writes into the
     * nested state of whatever value is current here, rather than replacing it.
     */
    private val sourceSearchState = MutableStateFlow<UiState>(UiState.Loading)
    val sourceSearchStateFlow: StateFlow<UiState> = sourceSearchState

    /**
     * Every variant carries an inclusion. Most transitions copy filterState.value.inclusion
     * forward, so only updateRecommendedFilterSources switches it to a new one.
     */
    private val filterState = MutableStateFlow<FilterState>(FilterState.Idle(FilterInclusion.Inclusive))
    val filterStateFlow: StateFlow<FilterState> = filterState

    /**
     * setSearchText never stores blank text. clearSearch stores "", which the collector in
     * observeSearchSources ignores.
     */
    private val searchText = MutableStateFlow("")
    val searchTextFlow: StateFlow<String> = searchText

    /**
     * Filled once in init from the current user's sources and not reloaded afterwards.
     */
    private val availableSources = MutableStateFlow<List<FeedSource>>(emptyList())
    val availableSourcesFlow: StateFlow<List<FeedSource>> = availableSources

    private val pendingSources = MutableStateFlow<List<FeedSource>>(emptyList())

    /**
     * Recommended filter sources, filtered by the current inclusion.
     * */
    private val filteredSources = MutableStateFlow<List<FeedSource>>(emptyList())
    val filteredSourcesFlow: StateFlow<List<FeedSource>> = filteredSources

    /**
     * Search [FeedSource]s
     * - When editing a [CustomFeedPage.AddSources], [searchResults] is loaded from
     *   the remote source search. Then, the search results are updated to indicate whether
     *   they are selected or not so that UI can reflect their selection state.
     * - When editing a [CustomFeedPage.AddFilters], [searchResults] is loaded from
     *   the remote source search together with matching domains and then filtered
     *   by inclusive or exclusive.
     * */
    private val searchResults = MutableStateFlow<List<FeedSource>>(emptyList())
    val searchResultsFlow: StateFlow<List<FeedSource>> = searchResults

    /**
     * Kept sorted by name after every add and remove. initializeFeedEditing loads it from the
     * board being edited.
     */
    private val filterSources = MutableStateFlow<List<FeedFilter>>(emptyList())
    val filterSourcesFlow: StateFlow<List<FeedFilter>> = filterSources

    /**
     * The search observer is started before the user's sources are requested, so typing is handled
     * even while that request is pending.
     */
    init {
        observeSearchSources()
        viewModelScope.launch(Dispatchers.Main) {
            availableSources.value = sourcesRepository.getUserSources(FlipboardManager.instance.user)
        }
    }

    private fun observeSearchSources() {
        // With a 750 ms debounce, typing "a", "ab", "abc" in quick succession produces a single
        // query for "abc". Each query runs to completion inside collect before the next debounced
        // value is handled.
        viewModelScope.launch(Dispatchers.Main) {
            searchText
                .debounce(750)
                .collect { searchQuery ->
                    if (!searchQuery.isBlank()) {
                        querySources(searchQuery)
                    }
                }
        }
    }

    /**
     * The filters passed are those in filterSources at call time, so the same list can filter
     * differently after filters are added or removed.
     */
    private fun applyFilter(unfiltered: List<FeedSource>, inclusion: FilterInclusion): List<FeedSource> {
        return NotificationSettingsFragment.applyInclusion(unfiltered, inclusion, filterSources.value)
    }

    /**
     * Both lists are filtered again as they currently stand, not rebuilt from the original
     * responses.
     */
    private fun refreshFilteredSources() {
        val inclusion = filterState.value.inclusion
        searchResults.value = applyFilter(searchResults.value, inclusion)
        filteredSources.value = applyFilter(filteredSources.value, inclusion)
    }

    private fun syncSourceSelections() {
        NotificationSettingsFragment.syncSelections(availableSources.value, selectedSources.value)
        NotificationSettingsFragment.syncSelections(pendingSources.value, selectedSources.value)
        NotificationSettingsFragment.syncSelections(searchResults.value, selectedSources.value)
    }

    /**
     * Marks the current page as loading, awaits the remote search, then writes success or error to
     * the page current at that moment. Any other page is left untouched at both points.
     */
    private suspend fun querySources(searchQuery: String) {
        when (screen) {
            CustomFeedPage.AddSources -> sourceSearchState.emit(UiState.Loading)
            CustomFeedPage.AddFilters -> {
                filterState.value = FilterState.Loading(filterState.value.inclusion)
            }

            else -> {}
        }
        // On success, result.data is a list of groups, each with sources, topics, users and boards
        // lists.
        when (val result = sourcesRepository.getRemoteFeedSources(searchQuery)) {
            is Resource.Error -> {
                when (screen) {
                    CustomFeedPage.AddSources -> {
                        sourceSearchState.emit(UiState.Error("There was an issue retrieving the source list"))
                    }

                    CustomFeedPage.AddFilters -> {
                        filterState.emit(
                            FilterState.Error(
                                "There was an issue retrieving the source list",
                                filterState.value.inclusion
                            )
                        )
                    }

                    else -> {}
                }
            }

            is Resource.Success -> {
                when (screen) {
                    CustomFeedPage.AddSources -> {
                        // The groups are flattened in order. For example, group one holds sources
                        // s1 and s2 and user u1, and group two holds topic t1; the result is [s1,
                        // s2, u1, t1]. EmptyState is set even when this list has entries.
                        val flattenedResults = mutableListOf<FeedSource>()
                        result.data.forEach {
                            flattenedResults.addAll(it.sources + it.topics + it.users + it.boards)
                        }
                        searchResults.value = NotificationSettingsFragment.syncSelections(flattenedResults, selectedSources.value)
                        sourceSearchState.value = UiState.EmptyState
                    }

                    CustomFeedPage.AddFilters -> {
                        // Each domain string becomes a Domain-typed FeedSource whose id comes from
                        // FeedSource.idFor and which starts unselected.
                        val searchDomains = webdomainRepository.getClosestDomains(searchQuery, 10).map {
                            FeedSource(FeedSource.idFor(it), it, null, FeedSourceType.Domain, selected = false)
                        }
                        // Unlike the AddSources branch, topics and boards from the response are
                        // left out here.
                        val flattenedResults = mutableListOf<FeedSource>()
                        result.data.forEach {
                            flattenedResults.addAll(it.sources + searchDomains + it.users)
                        }
                        // Results are filtered by the inclusion active when the response arrives;
                        // the domains, added with each provider's results, are listed once.
                        searchResults.value = applyFilter(flattenedResults.distinct(), filterState.value.inclusion)
                        // Loaded is set only after searchResults is written, so the page sees the
                        // new results together with the finished state.
                        filterState.value = FilterState.Loaded(filterState.value.inclusion)
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * This is the one place the inclusion changes: Loading carries the new value, and Idle with
     * that value is set whether the request fails or succeeds. The ids of the selected sources go
     * with the request.
     */
    private fun updateRecommendedFilterSources(inclusion: FilterInclusion) {
        viewModelScope.launch(Dispatchers.Main) {
            filterState.value = FilterState.Loading(inclusion)
            when (val result = sourcesRepository.getRecommendedFilterSources(inclusion, selectedSources.value.map { it.id })) {
                is Resource.Error -> {
                    // A failed request empties the suggestions instead of keeping the ones from a
                    // previous inclusion.
                    filteredSources.value = emptyList()
                }

                is Resource.Success -> {
                    val recommendedDomains = webdomainRepository.getDomainRecommendations(10).map {
                        FeedSource(FeedSource.idFor(it), it, null, FeedSourceType.Domain, selected = false)
                    }
                    // Recommended domains are appended after the repository's results, and the
                    // combined list is then filtered.
                    filteredSources.value = applyFilter(result.data + recommendedDomains, inclusion)
                }
            }
            filterState.value = FilterState.Idle(inclusion)
        }
    }

    private fun createFeed() {
        viewModelScope.launch(Dispatchers.Main) {
            // The ids and filters are copied into new lists, and title, description and ranking
            // are read, before the call suspends, so edits made while it runs do not change the
            // request.
            val selectedSourceIds = selectedSources.value.map { it.id }.toList()
            val filtersList = filterSources.value.toList()
            val result = boardRepository.createNewBoard(
                title,
                description,
                ranking,
                selectedSourceIds,
                filtersList
            )
            // On error only showLoading is cleared, so feedFinished stays false.
            when (result) {
                is Resource.Error -> {
                    uiState.value = uiState.value.copy(showLoading = false)
                }
                is Resource.Success -> {
                    // The event carries the remoteId of the board just created.
                    UserData.eventBus.post(BoardFeedRequest(FlipboardManager.instance.user, result.data.remoteId))
                    uiState.value = uiState.value.copy(feedFinished = true)
                }
            }
        }
    }

    private fun resetToLanding() {
        screen = CustomFeedPage.Landing
    }

    /**
     * Does nothing unless initializeFeedEditing has loaded a board. The section update event and
     * the section refresh both run after the repository call returns, and feedFinished is set
     * last.
     */
    fun updateFeed() {
        viewModelScope.launch(Dispatchers.Main) {
            val existingBoard = (editingFeed ?: return@launch)
            boardRepository.updateExistingBoard(existingBoard, title, description, ranking, selectedSources.value, filterSources.value)
            UserData.eventBus.post(SectionUpdateRequest(FlipboardManager.instance.user, existingBoard.section))
            FeedUpdater.refreshSection(existingBoard.section, true, false)
            uiState.value = uiState.value.copy(feedFinished = true)
        }
    }

    // Filter Management
    fun addFilterSource(filterType: FilterInclusion, feedSource: FeedSource) {
        val current = filterSources.value.toMutableList()
        // The filter is marked selected before it is stored. No duplicate check is made, so adding
        // the same filter twice stores it twice.
        val newFilter = FilterFactory.create(feedSource, filterType).apply { selected = true }
        current.add(newFilter)
        filterSources.value = current.sortedBy { it.name }
        refreshFilteredSources()
    }

    fun addSource(feedSource: FeedSource) {
        if (!selectedSources.value.contains(feedSource)) {
            // apply marks the caller's own object as selected before the new list is assigned.
            selectedSources.value += feedSource.apply { selected = true }
            syncSourceSelections()
        }
    }

    fun clearSearch() {
        searchText.value = ""
        searchResults.value = emptyList()
        // Only the state for the current page is reset; the other page's state keeps its last
        // value.
        when (screen) {
            CustomFeedPage.AddSources -> sourceSearchState.value = UiState.IdleState
            CustomFeedPage.AddFilters -> filterState.value = FilterState.Idle(filterState.value.inclusion)
            else -> {}
        }
    }

    /**
     * The filter's own inclusion decides which list it is added to or removed from, not the
     * inclusion currently in filterState.
     */
    fun setFilterSourceSelected(filterSource: FeedFilter, selected: Boolean) {
        if (selected) {
            addFilterSource(filterSource.inclusion, filterSource)
        } else {
            removeFilter(filterSource.inclusion, filterSource)
        }

    }

    /**
     * The page switches at once; the recommendations arrive later, from the coroutine launched in
     * updateRecommendedFilterSources.
     */
    fun onFilterSelected(filter: FilterInclusion) {
        navigateToScreen(CustomFeedPage.AddFilters)
        updateRecommendedFilterSources(filter)
    }

    fun hasUnsavedChanges(): Boolean {
        val existing = editingFeed
        // A new, unsaved feed always reports no changes; only title, description, ranking, sources
        // and filters are compared.
        if (existing == null) return false
        if (existing.boardInfo.title != title) return true
        // orEmpty matches how initializeFeedEditing loaded the field: a board with a null
        // description and an empty text field count as unchanged.
        if (existing.boardInfo.description.orEmpty() != description) return true
        if (existing.boardInfo.ranking != ranking) return true
        if (!ListUtils.equalLists(existing.sources, selectedSources.value)) return true
        // The stored filters are rebuilt through FilterFactory.filtersOf, the same way
        // initializeFeedEditing produced the list being compared.
        if (!ListUtils.equalLists(FilterFactory.filtersOf(existing.boardInfo), filterSources.value)) return true
        return false
    }

    // Source Management
    fun resetSourceSearch() {
        sourceSearchState.value = UiState.IdleState
    }

    fun initializeFeedEditing(section: Section) {
        // A section without a remoteId leaves every state as it was.
        val remoteId = section.remoteId ?: return
        // Set before the coroutine starts, so the new state is visible as soon as this method
        // returns.
        uiState.value = LandingPageUiState(true, true, false, false)
        viewModelScope.launch(Dispatchers.Main) {
            // The title comes from the section and is set even if the board fetch then fails.
            title = section.title.orEmpty()
            when (val result = boardRepository.getExistingBoard(remoteId)) {
                is Resource.Error -> {
                    sourceSearchState.emit(UiState.Error("There was an issue retrieving the source list"))
                }

                is Resource.Success -> {
                    val boardInfo = result.data
                    // Only entries whose kind is SourceKind.source become selected sources; other
                    // kinds are dropped here.
                    val existingSources = boardInfo.sources.filter { it.kind == SourceKind.source }.map {  FeedSourceMapper.toFeedSource(it) }
                    editingFeed = ExistingBoardInfo(boardInfo, section, existingSources)
                    description = boardInfo.description.orEmpty()
                    ranking = boardInfo.ranking
                    selectedSources.value = existingSources
                    filterSources.value = FilterFactory.filtersOf(boardInfo)
                }
            }
        }
    }

    fun isEditing(): Boolean {
        return editingFeed != null
    }

    /**
     * Progress goes to the nested state of the current sourceSearchState value. On success the
     * feed is added through addSource, so a duplicate source is skipped.
     */
    fun addRssFeed(rssFeedUrl: String) {
        viewModelScope.launch(Dispatchers.Main) {
            sourceSearchState.value.state.value = RssFeedState.Loading
            when (val result = sourcesRepository.addRssFeedSource(rssFeedUrl)) {
                is Resource.Error -> {
                    // The fixed message is used only when the error has no message of its own.
                    sourceSearchState.value.state.value = RssFeedState.Error(result.message ?: "Error adding RSS feed, check that the link is valid.")
                }

                is Resource.Success -> {
                    sourceSearchState.value.state.value = RssFeedState.Done
                    addSource(FeedSourceMapper.fromRssFeed(result.data))
                }
            }
        }
    }

    // Screen Management
    fun navigateToScreen(screen: CustomFeedPage) {
        this.screen = screen
    }

    fun saveFeed() {
        // showLoading is set before either branch. Both branches launch coroutines, so this
        // returns before the save finishes.
        uiState.value = uiState.value.copy(showLoading = true)
        if (isEditing()) {
            updateFeed()
        } else {
            createFeed()
        }
    }

    fun setSelectedSection(selectedSection: LandingPageExpandableSections) {
        // Tapping the section that is already open collapses it to Default. For example, with A
        // open, tapping A gives Default and tapping B gives B.
        val screen = if (uiState.value.expandableSectionState == selectedSection) {
            LandingPageExpandableSections.Default
        } else {
            selectedSection
        }
        uiState.value = uiState.value.copy(expandableSectionState = screen)
    }

    fun onRankingSelected(ranking: BoardRanking) {
        this.ranking = ranking
    }

    fun setSearchText(newValue: String) {
        // Whitespace-only input such as "   " counts as blank and clears the search instead of
        // querying.
        if (!newValue.isBlank()) {
            searchText.value = newValue
        } else {
            clearSearch()
        }
    }

    // UI State Management
    fun finishEditing() {
        // hasSources becomes true only here. removeSource can set it back to false.
        uiState.value = uiState.value.copy(hasSources = selectedSources.value.isNotEmpty())
        resetToLanding()
    }

    fun goBack() {
        resetToLanding()
    }

    fun openFeedSource(context: Context, feedSource: FeedSource){
        // If validate returns null, nothing is opened. The link is built from the source id and
        // the name of its type.
        AdViewabilityTracker.validate(SectionLink(feedSource.id, feedSource.type.name))?.let {
            val route = SectionLauncher.fromLink(it)
            route.startActivity(
                context = context,
                navFrom = "custom_feed_builder"
            )
        }
    }

    fun updateTitle(newTitle: String) {
        title = newTitle
        // titleComplete changes here only when the new title is blank. Non-blank text leaves the
        // flag as it was until refreshTitleValidity runs.
        if (newTitle.isBlank()) {
            uiState.value = uiState.value.copy(titleComplete = !title.isBlank())
        }
    }

    fun refreshTitleValidity() {
        uiState.value = uiState.value.copy(titleComplete = !title.isBlank())
    }

    fun removeFilter(filterType: FilterInclusion, feedSource: FeedSource) {
        val current = filterSources.value.toMutableList()
        // A new filter is built from the arguments, and remove drops the first stored filter equal
        // to it. If none is equal, the list is only sorted again.
        val filterToRemove = FilterFactory.create(feedSource, filterType)
        current.remove(filterToRemove)
        filterSources.value = current.sortedBy { it.name }
        refreshFilteredSources()
    }

    fun removeSource(feedSource: FeedSource) {
        val updatedList = selectedSources.value.toMutableList()
        updatedList.remove(feedSource)
        selectedSources.value = updatedList
        syncSourceSelections()
        // hasSources is cleared only when the last source is removed.
        if (selectedSources.value.isEmpty()) {
            uiState.value = uiState.value.copy(hasSources = false)
        }
    }

    // The pages and the function references call these under the names below.
    val landingState: StateFlow<LandingUiState> get() = uiStateFlow
    val authorName: String get() = currentUserName
    val authorAvatarUrl: String get() = currentUserImageUrl
    val isEditingFeed: Boolean get() = isEditing()
    val hasLocalChanges: Boolean get() = hasUnsavedChanges()
    val addSourcesState: StateFlow<UiState> get() = sourceSearchStateFlow
    val suggestedSources: StateFlow<List<FeedSource>> get() = availableSourcesFlow
    val addFiltersState: StateFlow<FilterState> get() = filterStateFlow
    val filterSuggestions: StateFlow<List<FeedSource>> get() = filteredSourcesFlow
    val selectedFilters: StateFlow<List<FeedFilter>> get() = filterSourcesFlow
    val searchBarText: StateFlow<String> get() = searchTextFlow
    fun onTitleChanged(newTitle: String) = updateTitle(newTitle)
    fun saveTitle() = refreshTitleValidity()
    fun onTitleEntered() = refreshTitleValidity()
    fun setExpandedSection(section: LandingSection) = setSelectedSection(section)
    fun onLandingPageExpandableSectionClick(section: LandingSection) = setSelectedSection(section)
    fun saveChanges() = saveFeed()
    fun onLandingPageComplete() = saveFeed()
    fun moveToPage(page: CustomFeedPage) = navigateToScreen(page)
    fun onChangeScreen(page: CustomFeedPage) = navigateToScreen(page)
    fun openSource(context: Context, feedSource: FeedSource) = openFeedSource(context, feedSource)
    fun onSearchBarTextChanged(newValue: String) = setSearchText(newValue)
    fun onSearchBarCleared() = clearSearch()
    fun clearSearchBarText() = clearSearch()
    fun resetSearch() = clearSearch()
    /**
     * Only resets the search state to Idle. The suggested sources themselves are the ones loaded
     * in init.
     */
    fun loadSourceSuggestions() = resetSourceSearch()
    fun confirmSelectedSources() = finishEditing()
    fun onAddRssFeedSelected(rssFeedUrl: String) = addRssFeed(rssFeedUrl)
    fun onFilterToggled(filterSource: FeedFilter, selected: Boolean) = setFilterSourceSelected(filterSource, selected)
    fun setFilterSelected(filterSource: FeedFilter, selected: Boolean) = setFilterSourceSelected(filterSource, selected)
    fun startAddingFilter(filter: FilterInclusion) = onFilterSelected(filter)
    fun goToAddFilterTopicScreen(filter: FilterInclusion) = onFilterSelected(filter)
    fun addFilter(filterType: FilterInclusion, feedSource: FeedSource) = addFilterSource(filterType, feedSource)
    /**
     * Filters are stored in filterSources as soon as they are toggled, so finishing the filter
     * page only returns to the landing page.
     */
    fun saveFilters() = goBack()
    fun onSetFilterComplete() = goBack()
}
