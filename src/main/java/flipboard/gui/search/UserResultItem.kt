package flipboard.gui.search

import flipboard.model.SearchResultItem

/**
 * Type 2, a user search result.
 */
class UserResultItem(val searchResultItem: SearchResultItem) : SearchListItem(2)
