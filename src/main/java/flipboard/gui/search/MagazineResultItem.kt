/*
 * Search list entry of type 1 wrapping one SearchResultItem.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class MagazineResultItem(val searchResultItem: SearchResultItem) : SearchListItem(1)
