package notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.EndlessScrollListener
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NotificationsPageHolder(
        private val flipboardActivity: FlipboardActivity,
        parent: ViewGroup
) : RecyclerView.ViewHolder(
        LayoutInflater
                .from(parent.context)
                .inflate(
                        R.layout.notifications_page,
                        parent,
                        false)) {

    private val emptyView: View = itemView.findViewById(R.id.notifications_empty_view)
    private val emptyText: TextView = itemView.findViewById(R.id.notifications_empty_text)
    private val emptySubtext: TextView = itemView.findViewById(R.id.notifications_empty_subtext)

    private val swipeRefresh: SwipeRefreshLayout = itemView.findViewById<SwipeRefreshLayout>(R.id.notifications_swipe_refresh).apply {
        isEnabled = true
        setColorSchemeResources(R.color.brand_red)
        setOnRefreshListener {
            // This does nothing until bind sets selectedTab. When refreshSection returns false,
            // the spinner is cleared here; otherwise renderState clears it through isRefreshing.
            selectedTab?.let {
                if (!NotificationsRepository.instance.refreshSection(it)) {
                    isRefreshing = false
                }
            }
        }
    }

    private val layoutManager = LinearLayoutManager(flipboardActivity)

    private val adapter = NotificationAdapter(flipboardActivity).apply {
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                // Only onChanged is handled, so the empty view is toggled only on full data-set
                // changes.
                val isEmpty = itemCount == 0
                emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
            }
        })
    }

    private val impressionTracker = EndlessScrollListener(layoutManager) {
        // This also does nothing before bind sets selectedTab.
        selectedTab?.let { NotificationsRepository.instance.clearSection(it) }
    }

    /**
     * Property initializers run in declaration order, so layoutManager, adapter and
     * impressionTracker must stay declared above this block.
     */
    private val recyclerView: RecyclerView = itemView.findViewById<RecyclerView>(R.id.notifications_list).apply {
        layoutManager = this@NotificationsPageHolder.layoutManager
        adapter = this@NotificationsPageHolder.adapter
        addOnScrollListener(impressionTracker)
    }

    /**
     * The listeners above read this only when they fire, so declaring it after them is fine.
     */
    private var selectedTab: NotificationTab? = null

    private var stateJob: Job? = null

    init {
        itemView.addOnAttachStateChangeListener(
                object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        // Do nothing.
                    }

                    override fun onViewDetachedFromWindow(v: View) {
                        // The read mark is moved whenever the page leaves the window.
                        markReadUpToLatest()
                    }
                })
    }

    /**
     * Each call replaces the previous collector with a new one in the activity's lifecycleScope,
     * which lives until that scope ends or the next bind, not until the view is detached.
     */
    fun bind(type: NotificationTab) {
        this.selectedTab = type
        emptyText.setText(type.emptyStateTextResId)
        emptySubtext.setText(type.emptyStateSubTextResId)

        val stateFlow = NotificationsRepository.instance.getStateFlow(type)
        // The current value is rendered at once, so the page is not blank until the collector
        // first runs.
        renderState(stateFlow.value)
        stateJob?.cancel()
        stateJob = flipboardActivity.lifecycleScope.launch {
            stateFlow.collect { state ->
                renderState(state)
            }
        }

        NotificationsRepository.instance.refreshSection(type, true)
    }

    fun getCurrentSection(): Section? =
            selectedTab?.let(NotificationsRepository.instance::getSection)

    fun getVisibleItems(): List<FeedItem> {
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return emptyList()
        return adapter.getItems()
                .map { it.type }
                .subList(first, last + 1)
                .filterNotNull()
    }

    fun markReadUpToLatest() {
        // The first section item's date is taken as the newest. Nothing happens if the section,
        // its first item or that date is null.
        getCurrentSection()?.items?.firstOrNull()?.dateCreated?.let(adapter::updateNewestReadTimestamp)
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    private fun renderState(state: SectionState) {
        swipeRefresh.isRefreshing = state.isRefreshing

        if (state.isRefreshing) {
            // A refresh resets impression tracking and returns the list to the top.
            impressionTracker.reset()
            scrollToTop()
        }

        val section = state.section
        val displayItems = when {
            section == null -> emptyList()
            else -> {
                val unseenItems: List<FeedItem> = section.items.filter {
                    !it.isRead
                }

                val itemsWithText = unseenItems
                        .filter {
                            // Text made only of whitespace, such as "  ", counts as no text.
                            it.text != null && !it.text.isBlank()
                        }

                // Items may reference another item ('referred by'); cache the first referenced item
                // (or the item itself), keyed by its social activity id.
                val commentaryItems = itemsWithText
                        .map {
                            it.referredByItems?.firstOrNull() ?: it
                        }
                        .associateBy {
                            // This throws if an item lacks socialActivityId. When ids repeat,
                            // associateBy keeps the last item for each id.
                            it.socialActivityId!!
                        }

                FlipboardManager.instance.commentaryFetcher.cacheItems(commentaryItems)

                val items = itemsWithText.map {
                    NotificationViewItem.factory.create(it)
                }

                // Offline with nothing to show: display a single placeholder item instead of the plain empty view.
                when {
                    items.isEmpty() && !FlipboardManager.instance.networkManager.isOnline -> {
                        listOf(NotificationViewItem.factory.createEmpty())
                    }
                    section.hasMoreItems() && items.isNotEmpty() && FlipboardManager.instance.networkManager.isOnline -> {
                        items + NotificationViewItem.factory.createLoading()
                    }
                    else -> {
                        items
                    }
                }
            }
        }
        // A null section is still passed on, together with an empty list.
        adapter.updateItems(section, displayItems)
    }

}
