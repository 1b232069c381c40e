package flipboard.service

/**
 * Service event for the given user, adding nothing beyond ServiceEvent.
 */
class UserSession2(user: UserData) : ServiceEvent(user)
