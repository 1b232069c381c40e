package flipboard.service

/**
 * Posted when the user's recommended boards were dropped, so that they are fetched again.
 */
class RecommendedBoardsCleared(user: UserData) : ServiceEvent(user)
