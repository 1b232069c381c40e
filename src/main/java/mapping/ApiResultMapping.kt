package mapping

import network.ApiResult

/** The result with [transform] applied to a successful body; an error stays as it is. */
fun <T, R, E> ApiResult<T, E>.mapSuccessResult(transform: (T) -> R): ApiResult<R, E> = when (this) {
    is ApiResult.Success -> ApiResult.Success(transform(data))
    is ApiResult.Error -> this
}
