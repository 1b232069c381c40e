package flipboard.service

/**
 * Types shared by the account requests: the callback that is told their outcome, and the kinds of
 * suggested-follows lists.
 */
object AccountManager {
    /**
     * Gets the result of a request on success, or the reason (which may be null) on failure.
     */
    interface Callback<T> : FlapApi.Callback<T> {
        override fun onSuccess(result: T)

        override fun onError(errorReason: String?)
    }

    /**
     * Suggested people to follow: from the server (for a service), or from the device's contacts by email.
     */
    enum class SuggestedFollowsType {
        SUGGESTED_FOLLOWERS,
        SUGGESTED_FOLLOWERS_FROM_EMAIL
    }
}
