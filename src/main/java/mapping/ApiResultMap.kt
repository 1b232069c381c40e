package mapping

import api.ApiError
import com.flipboard.networking.flap.response.ErrorResponse
import network.ApiResult
import retrofit2.HttpException
import java.io.IOException

/**
 * The content API's result as a repository's [api.ApiResult]: a successful body through [transform];
 * an error with its HTTP code, the message the server sent, and whether the connection failed.
 */
fun <T, R> ApiResult<T, ErrorResponse>.map(transform: (T) -> R): api.ApiResult<R> = when (this) {
    is ApiResult.Success -> api.ApiResult.Success(transform(data))
    is ApiResult.Error -> api.ApiResult.Error(
        code = (error as? HttpException)?.code() ?: errorBody?.errorCode ?: errorBody?.code,
        message = errorBody?.errorMessage ?: errorBody?.message,
        error = if (error is IOException) ApiError.Connection else ApiError.Unknown,
    )
}
