/*
 * Search list entry of type 8 that carries no data.
 */
package flipboard.gui.search

class LoadingItem() : SearchListItem(8)
