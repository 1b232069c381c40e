package data

/**
 * The outcome of loading data: the data, or the message of the failure.
 */
sealed class DataResult<out T> {
    data class Success<out T>(val data: T) : DataResult<T>()

    data class Failure(val message: String?, val cause: Throwable? = null) : DataResult<Nothing>()
}
