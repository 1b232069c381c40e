package flipboard.service

/**
 * Posted when the locally kept like or flip count has changed.
 */
class LikesUpdatedEvent(user: UserData) : ServiceEvent(user)
