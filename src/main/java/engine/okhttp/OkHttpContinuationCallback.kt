package engine.okhttp

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import pv.n_2
import ww.f_2
import ww.i0_2
import xp.e_2

/**
 * Resumes a suspended continuation from whichever callback runs, with either the response or a
 * mapped exception.
 */
private class OkHttpContinuationCallback(
    private val request: e_2,
    continuation: n_2<i0_2>
) : f_2 {
    private val continuation: n_2<i0_2> = continuation

    override fun onFailure(call: ww.e_2, e: IOException) {
        if (continuation.isCancelled) return // Ignore failures if already cancelled.

        continuation.resumeWithException(mapOkHttpException(request, e))
    }

    override fun onResponse(call: ww.e_2, response: i0_2) {
        // When call.a() is true the response is dropped and the continuation is not resumed here.
        if (call.a()) return

        continuation.resume(response)
    }
}
