package app.ui.packages

/**
 * The actions row at the end of a feed. Editions (package sections) get the small share button.
 */
class FeedActionsItem(val isEdition: Boolean) : PackageItem(ViewType.FEED_ACTIONS)
