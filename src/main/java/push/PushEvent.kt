package push

/**
 * A feature-level event, corresponding to a push message, a token change or a user change.
 */
sealed class PushEvent
