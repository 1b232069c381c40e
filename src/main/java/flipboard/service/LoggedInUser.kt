package flipboard.service

/**
 * Service event carrying the logged-in user.
 */
class LoggedInUser(user: UserData) : ServiceEvent(user)
