/*
 * An Rx consumer that shows the search icon at the start of the search field only while its text
 * is empty.
 */
package app.history

import io.reactivex.rxjava3.functions.Consumer

internal class SearchIconUpdater<T : CharSequence>(val searchBar: app.history.SearchActionBar) : Consumer<T> {
    override fun accept(t: T) {
        // Index 0 is the start slot; slots 1 to 3 are passed back unchanged.
        val d = searchBar.searchEditText.compoundDrawables
        if (t.isEmpty()) {
            searchBar.searchEditText.setCompoundDrawablesWithIntrinsicBounds(searchBar.searchIcon, d[1], d[2], d[3])
        } else {
            searchBar.searchEditText.setCompoundDrawablesWithIntrinsicBounds(null, d[1], d[2], d[3])
        }
    }
}
