package flipboard.gui.search

/**
 * Type 10. Every SearchListItem subclass here uses a distinct type.
 */
class SpacerItem() : SearchListItem(10)
