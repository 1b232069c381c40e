package flipboard.service

/**
 * Adds no members beyond the ServiceEvent built from the given user.
 */
class UnreadCountsChangedEvent(user: UserData)
	: ServiceEvent(user)
