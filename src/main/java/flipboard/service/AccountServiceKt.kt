package flipboard.service

import flipboard.model.FeedItem

/**
 * Returns the service of the logged-in account matching this item's service, or null
 */
fun FeedItem.loggedInService(): String? {
	// Null when no logged-in account matches this item's service.
	return FlipboardManager.instance.user.findAccount(service)?.service
}

fun FeedItem.getAccountService(): String? = loggedInService()
