/*
 * Stamps each request passing through this interceptor with a JSON Accept header plus user and
 * backend headers, then proceeds down the chain.
 */
package flipboard.jira

import flipboard.service.FlapBaseUrlSettings
import flipboard.service.FlipboardManager
import okhttp3.Interceptor
import okhttp3.Response

internal class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        request.addHeader("Accept", "application/json")
        // Read on every call, so each request carries whichever user is current when it is sent.
        val uid = FlipboardManager.instance.user.uid
        request.addHeader("FlUserID", uid)
        request.addHeader("FlBackendHost", FlapBaseUrlSettings.getBaseUrl())
        return chain.proceed(request.build())
    }
}
