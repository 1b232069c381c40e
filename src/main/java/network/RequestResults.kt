package network

import com.flipboard.networking.flap.response.ErrorResponse
import resource.Resource
import resource.ResourceError

/**
 * The repository outcome of a server call: the success body passed through [mapper], or the error
 * with the server's message when its error body carried one.
 */
inline fun <T, R> requestResultOf(result: ApiResult<T, ErrorResponse>, mapper: (T) -> R): Resource<R> = when (result) {
    is ApiResult.Success -> Resource.Success(mapper(result.data))
    is ApiResult.Error -> Resource.Error(
        ResourceError.Unknown(result.errorBody?.errorMessage ?: result.errorBody?.message ?: result.error.message, result.error)
    )
}
