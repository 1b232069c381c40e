package flipboard.service

/**
 * User-specific event.
 */
class UserSession(user: UserData): ServiceEvent(user)
