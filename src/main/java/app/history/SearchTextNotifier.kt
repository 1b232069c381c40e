/*
 * An Rx consumer that forwards each text, as a String, to searchTextChangedCallback when it is
 * set.
 */
package app.history

import io.reactivex.rxjava3.functions.Consumer

internal class SearchTextNotifier<T : CharSequence>(val searchBar: app.history.SearchActionBar) : Consumer<T> {
    override fun accept(t: T) {
        searchBar.searchTextChangedCallback?.invoke(t.toString())
    }
}
