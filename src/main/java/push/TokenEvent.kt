package push

/**
 * Notifies that a new FCM token has been assigned.
 */
class TokenEvent(val token: String) : PushEvent()
