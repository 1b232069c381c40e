package api

/**
 * Why a call to the server failed, as far as the screens tell failures apart.
 */
sealed class ApiError {
    /** The server could not be reached, or the connection broke off. */
    object Connection : ApiError()

    /** The server answered with an error, or its answer could not be read. */
    object Unknown : ApiError()
}
