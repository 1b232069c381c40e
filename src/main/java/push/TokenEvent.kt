package push

/**
 * Notifies that a new FCM token has been assigned.
 */
class TokenEvent(private val token: String) : PushEvent()
