package flipboard.gui.search

/**
 * Type 7, a header that carries only a title.
 */
class TitleHeaderItem(val title: String) : SearchListItem(7)
