/*
 * Builds the view-history screen: a search bar above an empty-state list, both placed in a
 * vertical layout that serves as the root view. Search text goes into a state flow, and each new
 * value replaces the paging stream with one read from the history DAO through a new paging source.
 * That stream is cached in the view model's scope and submitted to the adapter from the activity's
 * lifecycle scope. Adapter load states control the spinner and the empty view, while scroll-idle
 * and bus flush events feed the section's usage tracker.
 */
package flipboard.history

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rx.LifecycleBinder
import ads2.ActionHandler
import events.EventBus
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.EmptyStateLayout
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import ads.reporting.BaseSectionScrollHelper
import app.history.ViewHistoryViewModel
import app.history.SearchActionBar
import app.history.ViewHistoryEntityHolder
import ui.ViewHistoryPagingSource
import app.prefs.ViewUtils

class ViewHistoryPresenter(activity: FlipboardActivity, section: Section, model: ViewHistoryViewModel, navFrom: String) : BaseSectionScrollHelper(section, model, navFrom) {

    private val database: ViewHistoryDatabase = ViewHistoryDatabase.getDatabase()
    private val contentLayout: LinearLayout

    private val dividerDecoration: DividerItemDecoration
    private val linearLayoutManager: LinearLayoutManager
    private val pageState: SectionViewUsageTracker
    private val adapter: ViewHistoryAdapter
    private val searchView: SearchActionBar
    private val pageWrapper: EmptyStateLayout
    private val pageRecyclerWrapper: ActivePageRecyclerViewWrapper
    private val listView: RecyclerView
    private val feedRequest: ActionHandler
    private val pendingFilter = ViewHistoryEntityHolder()

    /**
     * Last query pushed to searchFlow. It starts as "", so a null or empty search before any
     * typing is treated as no change.
     */
    private var searchQuery: String = ""
    /**
     * Starts at null, so the first pager is built for a null search as soon as the flow is
     * collected, before any text is typed.
     */
    private val searchFlow = MutableStateFlow<String?>(null)
    private val itemsFlow: Flow<PagingData<ViewHistoryEntity>>

    init {
        searchView = SearchActionBar(activity).apply {
            titleView.text = section.title
            onClickBack = {
                activity.finish()
            }
            clearButton.setOnClickListener {
                // The empty view is shown only from the completion callback. The paged list is not
                // reloaded here.
                ViewHistoryHelper.clearHistory(it.context, database) {
                    pageWrapper.setEmpty(true)
                }
            }
            searchTextChangedCallback = {
                handleSearch(it)
            }
            searchModeToggled = { isVisible ->
                searchModeToggled(isVisible)
            }
        }

        pageWrapper = EmptyStateLayout(activity)
        pageRecyclerWrapper = pageWrapper.getActivePageRecyclerViewWrapper()
        contentLayout = LinearLayout(activity).apply {
            setBackgroundColor(ViewUtils.getThemeColor(activity, R.attr.backgroundDefault))
            orientation = LinearLayout.VERTICAL

            addView(searchView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(pageWrapper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        feedRequest = ActionHandler(activity, null, section, null, model, null, null, "layout", null)
        dividerDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ViewUtils.getDrawable(activity, R.drawable.list_divider))
        }
        linearLayoutManager = LinearLayoutManager(activity)
        pageState = SectionViewUsageTracker(true)
        // layoutManager here is the overriding getter returning linearLayoutManager, so that field
        // must already be assigned above or this reads null.
        adapter = ViewHistoryAdapter(feedRequest, layoutManager, section)
        listView = pageRecyclerWrapper.recyclerView.apply {
            layoutManager = this@ViewHistoryPresenter.layoutManager
            adapter = this@ViewHistoryPresenter.adapter
            addItemDecoration(dividerDecoration)
        }

        // A new paging source is built for every search string
        itemsFlow = searchFlow.flatMapLatest { search ->
            Pager(config = PagingConfig(pageSize = 10)) {
                ViewHistoryPagingSource(database.viewHistoryDao(), search)
            }.flow
        }.cachedIn(model.viewModelScope)

        // Pull-to-refresh is switched off. The swipe layout is used only as a loading spinner
        // driven by the load-state listener.
        pageRecyclerWrapper.swipeRefreshLayout.isEnabled = false

        // collectLatest cancels an unfinished submitData when a newer PagingData arrives, for
        // example after a new search.
        activity.lifecycleScope.launch {
            itemsFlow.collectLatest { data ->
                adapter.submitData(data)
            }
        }

        // Any refresh state other than Loading (NotLoading or Error) hides the spinner. The empty
        // view then reflects how many items the adapter currently holds, so a failed first load
        // also shows as empty.
        adapter.addLoadStateListener { loadState ->
            if (loadState.refresh is LoadState.Loading) {
                pageRecyclerWrapper.swipeRefreshLayout.isRefreshing = true
            } else {
                pageRecyclerWrapper.swipeRefreshLayout.isRefreshing = false
                pageWrapper.setEmpty(adapter.snapshot().items.isEmpty())
            }
        }
    }

    private fun handleSearch(searchString: String?) {
        // Null and "" are treated as the same query. Repeating the current query does not rebuild
        // the pager.
        val search = searchString?: ""
        if (search != searchQuery) {
            searchQuery = search
            searchFlow.value = search
        }
    }

    private fun searchModeToggled(isVisible: Boolean) {
        if (isVisible) {
            // Only opening search sets the filter. Closing it leaves the tracker's filter as it
            // was.
            createSectionState().setFilter(UsageEvent.Filter.search_history)
        }
    }

    fun isSearchVisible(): Boolean {
        return searchView.isSearchShown()
    }


    /**
     * Always returns the same tracker instance created in init, so any filter set in
     * searchModeToggled persists on it.
     */
    override fun createSectionState(): SectionViewUsageTracker {
        return pageState
    }

    override fun onScrollIdle() {

        val visibleItems = adapter.getVisibleItems()

        // Each visible item's legacyItem is cast to FeedItem. Any other type throws here. Nothing
        // is tracked when the section has no registered tracker.
        sectionSettings.sectionViews[section]?.trackVisibleItems(visibleItems.map {
            it.validItem.legacyItem as FeedItem
        }, section, sectionSettings.usageContext)
        // Report when the holder's item has been shown
        if (visibleItems.contains(pendingFilter.entity)) {
            sectionSettings.sectionViews[section]?.setEndReached(true)
        }

    }

    override val rootView: LinearLayout get() {
        return contentLayout
    }

    /**
     * Reflects only the currently visible rows, not the whole loaded history.
     */
    override val feedItems: List<FeedItem> get() {
        return adapter.getVisibleItems().map {
            it.validItem.legacyItem as FeedItem
        }
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        pageRecyclerWrapper.init()
        // Because searchQuery already equals "", this call does not emit, and the list stays on
        // the stream built for searchFlow's null start value.
        handleSearch(null)
        // Shows the spinner immediately, before the adapter reports its first load state.
        pageRecyclerWrapper.swipeRefreshLayout.isRefreshing = true

        // Only Flush events from the bus are handled. The binding is tied to the recycler view and
        // kept in subscriptions for later disposal.
        subscriptions.add(LifecycleBinder.bind(EventBus.events()
                .filter { event -> event is EventBus.Event.Flush }
                .doOnNext {
                    // Submit usage only for a tracker that is currently tracking
                    val secState = sectionSettings.sectionViews[section]
                    if (secState != null && secState.isTracking()) {
                        sectionSettings.sectionViews[section]?.submitUsage(section, navFrom)
                    }

                }, recyclerView)
                .subscribe()
        )
    }

    override val layoutManager: LinearLayoutManager get() {
        return linearLayoutManager
    }

    override val recyclerView: RecyclerView get() {
        return listView
    }

}
