package api

/**
 * The outcome of a server call as a repository hands it on: the value, or the HTTP code, the
 * server's own message and the kind of failure.
 */
sealed class ApiResult<out T> {
    data class Success<out T>(val value: T) : ApiResult<T>()

    data class Error(
        val code: Int? = null,
        val message: String? = null,
        val error: ApiError = ApiError.Unknown,
    ) : ApiResult<Nothing>()
}
