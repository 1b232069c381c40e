/*
 * Search list entry of type 6 that carries no data.
 */
package flipboard.gui.search

class EmptyStateItem() : SearchListItem(6)
