package network

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Lets service methods return [ApiResult]: a call never throws; an HTTP error, a failed request
 * or an unreadable body all come back as [ApiResult.Error].
 */
class ResultCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Suspend functions reach adapters as Call<ApiResult<T, E>>.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        val resultType = getParameterUpperBound(0, returnType)
        if (getRawType(resultType) != ApiResult::class.java || resultType !is ParameterizedType) return null
        val bodyType = getParameterUpperBound(0, resultType)
        val errorType = getParameterUpperBound(1, resultType)
        val errorConverter = retrofit.nextResponseBodyConverter<Any?>(null, errorType, annotations)
        return ResultCallAdapter(bodyType, errorConverter)
    }
}

private class ResultCallAdapter(
    private val bodyType: Type,
    private val errorConverter: Converter<ResponseBody, Any?>,
) : CallAdapter<Any?, Call<ApiResult<Any?, Any?>>> {
    override fun responseType(): Type = bodyType

    override fun adapt(call: Call<Any?>): Call<ApiResult<Any?, Any?>> = ResultCall(call, bodyType, errorConverter)
}

private class ResultCall(
    private val delegate: Call<Any?>,
    private val bodyType: Type,
    private val errorConverter: Converter<ResponseBody, Any?>,
) : Call<ApiResult<Any?, Any?>> {

    override fun enqueue(callback: Callback<ApiResult<Any?, Any?>>) {
        delegate.enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                callback.onResponse(this@ResultCall, Response.success(toResult(response)))
            }

            override fun onFailure(call: Call<Any?>, t: Throwable) {
                callback.onResponse(this@ResultCall, Response.success(ApiResult.Error(t)))
            }
        })
    }

    override fun execute(): Response<ApiResult<Any?, Any?>> =
        try {
            Response.success(toResult(delegate.execute()))
        } catch (e: Exception) {
            Response.success(ApiResult.Error(e))
        }

    private fun toResult(response: Response<Any?>): ApiResult<Any?, Any?> {
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()?.let { body ->
                try {
                    errorConverter.convert(body)
                } catch (e: Exception) {
                    null
                }
            }
            return ApiResult.Error(HttpException(response), errorBody)
        }
        val body = response.body()
        return when {
            body != null -> ApiResult.Success(body)
            bodyType == Unit::class.java -> ApiResult.Success(Unit)
            else -> ApiResult.Error(KotlinNullPointerException("Response from ${request().url} had an empty body"))
        }
    }

    override fun clone(): Call<ApiResult<Any?, Any?>> = ResultCall(delegate.clone(), bodyType, errorConverter)

    override fun isExecuted(): Boolean = delegate.isExecuted

    override fun cancel() = delegate.cancel()

    override fun isCanceled(): Boolean = delegate.isCanceled

    override fun request(): Request = delegate.request()

    override fun timeout(): Timeout = delegate.timeout()
}
