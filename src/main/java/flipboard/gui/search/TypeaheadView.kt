package flipboard.gui.search

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.core.R.id as Id
import flipboard.gui.bindHolderView
import flipboard.model.SearchResultItem
import java.util.Locale
import app.prefs.getThemeAttributeColor
import rx.bindTo
import text.observeOnMain
import text.toColorFilter

/**
 * Shows suggestions to a user as they type in a search field.
 *
 * @param context [Context] used for accessing resources and for creating other views.
 * @param onItemClick [Function] that will be invoked with the selected value from an item list
 * when one of the items in the list is clicked.
 */
class TypeaheadView(
    context: Context,
    private val onItemClick: ((String, String) -> Unit)?
) {
    private val adapter: TypeaheadAdapter
    val recyclerView: RecyclerView = RecyclerView(context)

    init {
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = TypeaheadAdapter()
        recyclerView.adapter = adapter

        // Every search component shares this bus. Only TypeaheadResults is handled here, and other
        // events are ignored. The adapter is changed inside doOnNext, so observeOnMain has to stay
        // ahead of it to keep RecyclerView updates on the main thread.
        SearchEvents
            .eventBus
            .events()
            .bindTo(recyclerView)
            .observeOnMain()
            .doOnNext { searchEvent ->
                when (searchEvent) {
                    is SearchEvents.SearchEvent.TypeaheadResults -> {
                        buildSuggestions(
                            searchEvent.searchResultItems,
                            searchEvent.query
                        )
                    }
                    else -> {}
                }
            }
            .subscribe()
    }

    /**
     * Query suggestions always contain the exact query first, followed by the matching
     * suggestion terms.
     *
     * @param typeaheadItems the searchResultItems that matched the user's input.
     * @param query    current string in the search box.
     */
    private fun buildSuggestions(
        typeaheadItems: List<SearchResultItem>,
        query: String
    ) {
        val suggestions: MutableList<TitleHeaderItem> = mutableListOf()

        // The raw query is always the first row, even when it is empty, so the list never has
        // fewer than one row. For example, the query "Cats" with titles ["cats", "dogs"] gives
        // ["Cats", "dogs"].
        suggestions.add(TitleHeaderItem(query))

        // The query is already the first entry, so skip items whose title equals the lowercased query
        val matchingItems = typeaheadItems.filter {
            it.title != query.lowercase(Locale.getDefault())
        }
        val itemSuggestions = matchingItems
            .map {
                TitleHeaderItem(it.title.orEmpty())
            }
        suggestions.addAll(itemSuggestions)

        // setItems only swaps the list reference, so this notify call is what makes the
        // RecyclerView rebind. Without it the old rows stay on screen.
        adapter.setItems(suggestions)
        adapter.notifyDataSetChanged()
    }

    /**
     * Adapter to back suggestion list display.
     */
    private inner class TypeaheadAdapter : RecyclerView.Adapter<TypeaheadAdapter.TypeaheadViewHolder>() {

        private var items: List<TitleHeaderItem> = listOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeaheadViewHolder {
            return TypeaheadViewHolder(parent)
        }

        override fun onBindViewHolder(holder: TypeaheadViewHolder, position: Int) {
            holder.bindTitle(items[position].title)
        }

        override fun getItemCount(): Int = items.size

        /**
         * Set a new list of items.
         *
         * @param newItems list of items to display.
         */
        fun setItems(newItems: List<TitleHeaderItem>) {
            items = newItems
        }

        inner class TypeaheadViewHolder(
            parent: ViewGroup
        ) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.search_auto_suggest, parent, false)
        ) {

            val itemTextView: TextView by bindHolderView(
                Id.search_auto_suggest_text
            )
            val imageView: ImageView by bindHolderView(
                Id.search_auto_suggest_icon
            )

            /**
             * Holders are recycled, so only setup that does not depend on the item belongs here:
             * the tint and one click listener per holder.
             */
            init {
                imageView.setColorFilter(
                    itemView.context.getThemeAttributeColor(R.attr.buttonReducedContrast).toColorFilter()
                )
                itemView.setOnClickListener {
                    // This reads the text currently shown rather than a stored position, so the
                    // value reported is whatever row the holder is bound to at click time. With a
                    // null onItemClick, clicks do nothing. "typeahead_search" is passed as the
                    // second argument on every click.
                    onItemClick?.invoke(itemTextView.text.toString(), "typeahead_search")
                }
            }

            fun bindTitle(title: String) {
                itemTextView.text = title
            }
        }
    }
}
