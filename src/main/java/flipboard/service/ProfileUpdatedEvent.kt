package flipboard.service

/**
 * Posted when a fresh user info fetch has been applied to the user's profile.
 */
class ProfileUpdatedEvent(user: UserData) : ServiceEvent(user)
