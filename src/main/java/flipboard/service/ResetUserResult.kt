package flipboard.service

/**
 * The first object of a response as ConfigHolder's reset interceptor reads it. The server asks for a
 * user reset with a meta object whose action is "resetUser", as it does inside feeds (see FeedUpdater).
 */
class ResetUserResult {
    var type: String? = null
    var action: String? = null

    val isReset: Boolean
        get() = type?.startsWith("meta") == true && action == "resetUser"
}
