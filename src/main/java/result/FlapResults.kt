package result

import com.flipboard.networking.flap.data.FlapResult
import com.flipboard.networking.flap.response.ErrorResponse
import data.DataResult
import java.io.IOException
import network.ApiResult

/**
 * The server's result of a call: the body when it is a [FlapResult], or for a failed call the
 * error body the server sent, as a failed [FlapResult]; null when there is neither.
 */
fun <T> ApiResult<T, ErrorResponse>.flapResultOrNull(): FlapResult? = when (this) {
    is ApiResult.Success -> data as? FlapResult
    is ApiResult.Error -> errorBody?.let { body ->
        FlapResult().apply {
            success = body.success
            code = body.code
            message = body.message
            errorMessage = body.errorMessage
            errorCode = body.errorCode
        }
    }
}

/**
 * The body passed through [mapper], or the failure with the server's message. A body that is a
 * [FlapResult] saying success = false is a failure too.
 */
inline fun <T, R> ApiResult<T, ErrorResponse>.toDataResult(mapper: (T) -> R): DataResult<R> = when (this) {
    is ApiResult.Success -> {
        val flapResult = data as? FlapResult
        if (flapResult != null && !flapResult.success) {
            DataResult.Failure(flapResult.errorMessage ?: flapResult.message)
        } else {
            DataResult.Success(mapper(data))
        }
    }
    is ApiResult.Error -> DataResult.Failure(errorBody?.errorMessage ?: errorBody?.message ?: error.message, error)
}

/**
 * True when the failure came from the connection rather than the server.
 */
fun Throwable.isNetworkException(): Boolean = this is IOException
