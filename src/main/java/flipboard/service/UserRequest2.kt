package flipboard.service

/**
 * Adds no members beyond the ServiceEvent built from the given user.
 */
class UserRequest2(user: UserData)
	: ServiceEvent(user)
