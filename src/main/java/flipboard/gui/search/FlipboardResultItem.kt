/*
 * Search list entry of type 0 wrapping one SearchResultItem.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class FlipboardResultItem(val searchResultItem: SearchResultItem) : SearchListItem(0)
