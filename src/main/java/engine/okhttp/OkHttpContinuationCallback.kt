package engine.okhttp

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Callback
import okhttp3.Response
import io.ktor.client.request.HttpRequestData

/**
 * Resumes a suspended continuation from whichever callback runs, with either the response or a
 * mapped exception.
 */
private class OkHttpContinuationCallback(
    private val request: HttpRequestData,
    continuation: CancellableContinuation<Response>
) : Callback {
    private val continuation: CancellableContinuation<Response> = continuation

    override fun onFailure(call: okhttp3.Call, e: IOException) {
        if (continuation.isCancelled) return // Ignore failures if already cancelled.

        continuation.resumeWithException(mapOkHttpException(request, e))
    }

    override fun onResponse(call: okhttp3.Call, response: Response) {
        // When call.isCanceled() is true the response is dropped and the continuation is not resumed here.
        if (call.isCanceled()) return

        continuation.resume(response)
    }
}
