package network

/**
 * The outcome of a call to the server: the decoded body, or the error with the server's error
 * body of type [E] when it sent one that could be read.
 */
sealed class ApiResult<out T, out E> {
    data class Success<out T>(val data: T) : ApiResult<T, Nothing>() { val value: T get() = data }

    data class Error<out E>(val error: Throwable, val errorBody: E? = null) : ApiResult<Nothing, E>()
}
