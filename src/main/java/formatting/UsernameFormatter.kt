package formatting

/**
 * Usernames as profiles show them: a federated name ("user@instance") gets the leading "@" of a
 * handle ("@user@instance"); a name that already has it is left as it is.
 */
object UsernameFormatter {
    fun formatUsername(username: String): String =
        if (username.startsWith("@")) username else "@$username"
}
