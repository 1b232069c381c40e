/*
 * Fills a vertical RecyclerView with recent searches followed by trending topics, each group led
 * by a header row. Trending rows come from FlipboardManager's service ids and are built once at
 * construction. Recent rows are reread from a JSON list in settings each time loadSuggestions
 * runs. That happens at construction and on every SearchClosed event received through the binding
 * to the list view. Tapping a row passes its text and a source tag to onItemClick. The clear link
 * on the recent header wipes the stored history and removes those rows.
 */
package flipboard.gui.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prefs.PrefsDelegates
import com.google.gson.reflect.TypeToken
import flipboard.core.R
import flipboard.json.JsonUtils
import flipboard.model.SuggestedSearchItem
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import rx.LifecycleBinder

class SearchSuggestionsController(
        private val context: Context,
        private val onItemClick: ((String, String) -> Unit)?
) {
    private val suggestionsAdapter = SuggestionsAdapter()

    private val recyclerView = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        adapter = suggestionsAdapter
    }

    /**
     * Exposes the private list view to callers.
     */
    val recyclerView_: RecyclerView
        get() = recyclerView

    /**
     * Holds only the trending header and rows and is never changed after init; clearing history
     * hands it straight to the adapter.
     */
    private val suggestions = mutableListOf<SuggestedSearchItem>()

    init {
        // Blank ids are dropped, and with none left even the trending header is skipped; ids ""
        // and news give one header plus one news row.
        val trendingTopicsStrings = FlipboardManager.instance.serviceIds.filter {
            it.isNotEmpty()
        }
        if (trendingTopicsStrings.isNotEmpty()) {
            suggestions.add(SuggestedSearchItem(context.getString(R.string.trending_searches),
                    true, SuggestedSearchItem.TYPE_TRENDING))
            val trendingTopics = trendingTopicsStrings.map {
                SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_TRENDING)
            }
            suggestions.addAll(trendingTopics)
        }

        loadSuggestions()
        LifecycleBinder.bindTo(SearchEvents.eventBus.events(), recyclerView)
                .filter { it is SearchEvents.SearchEvent.SearchClosed }
                .doOnNext { loadSuggestions() }
                .subscribe()
    }

    private fun loadSuggestions() {
        val suggestedSearches = arrayListOf<SuggestedSearchItem>().apply {
            val searchSuggestionsJSON = PrefsDelegates.getString(SettingsPreferences.getSettingsPrefs(), "recent_search_suggestions")
            // Null or blank JSON, including the empty string clearRecentSearches writes, yields no
            // recent group, and an empty parsed list skips its header too.
            if (!searchSuggestionsJSON.isNullOrBlank()) {
                val searchSuggestions: List<String> = JsonUtils.listFromJson(
                        searchSuggestionsJSON,
                        object : TypeToken<List<String>>() {})
                if (searchSuggestions.isNotEmpty()) {
                    add(SuggestedSearchItem(context.getString(R.string.recent_searches),
                            true, SuggestedSearchItem.TYPE_RECENT))
                    val recentSearches = searchSuggestions.map {
                        SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_RECENT)
                    }
                    addAll(recentSearches)
                }
            }
        }
        // A new list each time, with the recent group in front, which the removal range in
        // clearRecentSearches relies on.
        suggestionsAdapter.items = arrayListOf<SuggestedSearchItem>().apply {
            addAll(suggestedSearches)
            addAll(suggestions)
        }
        suggestionsAdapter.notifyDataSetChanged()
    }

    fun clearRecentSearches() {
        FlipboardManager.instance.prefs.edit().putString("recent_search_suggestions", "").apply()

        val adapter = suggestionsAdapter
        var startIndex = -1
        // Scans backwards for the last recent row; after previous(), nextIndex() is that row's own
        // index. With a header and three recent rows first, startIndex is 3 and rows 0 to 3 are
        // removed. With no recent rows it stays -1 and the range is empty.
        adapter.items.listIterator(adapter.items.size).let {
            while (it.hasPrevious()) {
                if (it.previous().type == SuggestedSearchItem.TYPE_RECENT) {
                    startIndex = it.nextIndex()
                    break
                }
            }
        }
        // Remove recent search suggestions (and show only trending topics)
        adapter.items = suggestions
        adapter.notifyItemRangeRemoved(0, startIndex + 1)

        SearchEvents.trackInteract(null, null, "clear_search_history")
    }

    private inner class SuggestionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<SuggestedSearchItem> = emptyList()

        override fun getItemCount() = items.size

        // 0: header, 1: item
        override fun getItemViewType(position: Int): Int {
            // Header rows get type 0 and all others type 1; onCreateViewHolder builds a header for
            // any type except 1.
            return if (!items[position].isHeaderTitle) 1 else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                1 -> ItemViewHolder(parent)
                else -> HeaderViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> {
                    holder.bind(items[position].itemText)
                }
                is ItemViewHolder -> {
                    holder.bind(items[position])
                }
            }
        }

        private inner class ItemViewHolder(parent: ViewGroup) :
                RecyclerView.ViewHolder(
                        LayoutInflater.from(parent.context)
                                .inflate(R.layout.search_suggested_item,
                                        parent, false)) {

            private val textView: TextView = itemView.findViewById(R.id.search_suggested_item_text_view)

            /**
             * Null until bound, so a click before bind does nothing.
             */
            private var query: String? = null

            init {
                itemView.setOnClickListener {
                    query?.let { onItemClick?.invoke(textView.getText().toString(), it) }
                }
            }

            fun bind(suggestedSearchItem: SuggestedSearchItem) {
                this.textView.setText(suggestedSearchItem.itemText)
                query = if (suggestedSearchItem.type == SuggestedSearchItem.TYPE_RECENT) {
                    "recent_search"
                } else {
                    "trending_search"
                }
            }
        }

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_suggested_header, parent, false)) {

            private val titleText: TextView = itemView.findViewById(R.id.search_suggested_header_title_text)
            private val clearText: TextView = itemView.findViewById<TextView>(R.id.search_suggested_header_clear_text).apply {
                setOnClickListener { clearRecentSearches() }
            }

            fun bind(text: String) {
                this.titleText.text = text
                // The clear link is shown only when the header text equals the localized
                // recent-searches string, so the trending header never offers it.
                this.clearText.visibility = if (text == context.getString(R.string.recent_searches)) View.VISIBLE else View.GONE
            }
        }
    }
}
