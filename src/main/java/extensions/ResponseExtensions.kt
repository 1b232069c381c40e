package extensions

import flipboard.model.flapresponse.FlipboardBaseResponse
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import retrofit2.HttpException
import retrofit2.Response

/**
 * Turns a failed answer into an error, so that only successful answers reach onNext: an HTTP
 * response with a non-2xx status becomes an HttpException, and a content API answer with
 * success false an IOException with its error message (or its error code). Other values pass
 * as they are.
 */
fun <T : Any> Observable<T>.unwrapResponse(): Observable<T> = flatMap { response ->
    when {
        response is Response<*> && !response.isSuccessful -> Observable.error(HttpException(response))
        response is FlipboardBaseResponse && !response.success ->
            Observable.error(IOException(response.errormessage ?: "Request failed with error code ${response.errorcode}"))
        else -> Observable.just(response)
    }
}
