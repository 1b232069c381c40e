package resource

/**
 * The outcome of a repository call as the screens see it: the value, or why there is none.
 */
sealed class Resource<out T> {
    data class Success<out T>(val value: T) : Resource<T>() {
        val data: T
            get() = value
    }

    data class Error<out T>(val error: ResourceError) : Resource<T>() {
        val message: String?
            get() = error.message
    }
}

/**
 * Why a repository call has no value.
 */
sealed class ResourceError(val message: String?, val cause: Throwable?) {
    /**
     * The request failed; [cause] is what the request threw, if anything.
     */
    class Unknown(message: String? = null, cause: Throwable? = null) : ResourceError(message, cause)
}
