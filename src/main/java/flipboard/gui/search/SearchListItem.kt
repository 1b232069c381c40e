package flipboard.gui.search

// type identifies the kind of search list item
sealed class SearchListItem(val type: Int)
