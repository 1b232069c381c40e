package mapping

import network.ApiResult
import resource.Resource
import resource.ResourceError

/**
 * Maps server results to repository outcomes.
 */
object ResponseMapper {
    /**
     * The success body passed through [mapper]; a failed call, or a body the mapper finds nothing
     * in (null), is an error.
     */
    inline fun <T, E, R : Any> map(result: ApiResult<T, E>, mapper: (T) -> R?): Resource<R> = when (result) {
        is ApiResult.Success -> mapper(result.data)?.let { Resource.Success(it) } ?: Resource.Error(ResourceError.Unknown())
        is ApiResult.Error -> Resource.Error(ResourceError.Unknown(result.error.message, result.error))
    }
}
