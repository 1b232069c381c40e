package flipboard.service

/**
 * What one feed refresh learned about the user from its user metadata: the user state revision
 * the server has (0 when it named none) and whether the server gave the user a new ID.
 */
internal class UserUpdateResults(
        var revision: Int = 0,
        var userIdChanged: Boolean = false
)
