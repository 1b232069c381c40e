package app.history

import br.e_2

internal class SearchTextNotifier<T : CharSequence>(val searchBar: app.history.SearchActionBar) : e_2<T> {
    /**
     * Forwards the text as a String; nothing happens while no callback is set.
     */
    override fun accept(t: T) {
        searchBar.searchTextChangedCallback?.invoke(t.toString())
    }
}
