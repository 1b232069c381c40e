package network

import com.flipboard.networking.flap.response.ErrorResponse
import resource.Resource
import resource.ResourceError

/**
 * The repository outcome of a server call: the success body passed through [mapper], or an error
 * with the server's message when its error body carried one. A body the mapper finds nothing in
 * (null) is an error too.
 */
inline fun <T, R : Any> requestResultOf(result: ApiResult<T, ErrorResponse>, mapper: (T) -> R?): Resource<R> = when (result) {
    is ApiResult.Success -> mapper(result.data)?.let { Resource.Success(it) } ?: Resource.Error(ResourceError.Unknown())
    is ApiResult.Error -> Resource.Error(
        ResourceError.Unknown(result.errorBody?.errorMessage ?: result.errorBody?.message ?: result.error.message, result.error)
    )
}

/**
 * [requestResultOf] for this result.
 */
inline fun <T, R : Any> ApiResult<T, ErrorResponse>.toResult(mapper: (T) -> R?): Resource<R> = requestResultOf(this, mapper)
