package flipboard.model

/**
 * The user communications the server has for the user.
 */
class UserCommsResponse(
    val results: List<UserCommsItem> = emptyList()
)
