package flipboard.service

/**
 * User-specific event.
 */
class UserSession(user: User): ServiceEvent(user)
