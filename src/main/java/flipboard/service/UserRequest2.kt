package flipboard.service

/**
 * Adds no members beyond the ServiceEvent2 built from the given user.
 */
class UserRequest2(user: UserData)
	: ServiceEvent2(user)
