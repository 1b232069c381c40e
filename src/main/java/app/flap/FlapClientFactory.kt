/*
 * Builds the FlapApi Retrofit client and the interceptor that stamps shared parameters on each
 * Flap request. The interceptor reads the outgoing URL and appends locale, display, app, job and
 * tracking values. It fills in lang and userid only when the caller has not set them, and swaps
 * the {uid} path segment for the user id. createApi copies a given OkHttp client, attaches this
 * factory's single cookie jar and three interceptors, and then builds Retrofit. The base URL is
 * forced to end in a slash.
 */
package app.flap

import app.identity.IdentityProvider
import config.AppConfigProvider
import config.DisplayConfigProvider
import config.FlapConfigProvider
import config.LocaleProvider
import json.JsonConfig
import network.ResultCallAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.create

class FlapClientFactory {

    /**
     * One jar per factory instance, so every client that createApi builds from this factory shares
     * stored cookies.
     */
    private val cookieJar = ProductionHostCookieJar()

    private fun addCommonParams(
        flapConfigProvider: FlapConfigProvider,
        userInfoProvider: IdentityProvider,
        localeProvider: LocaleProvider,
        displayConfigProvider: DisplayConfigProvider,
        appConfigProvider: AppConfigProvider,
        chain: Interceptor.Chain
    ): Response {
        val currentUrl = chain.request().url
        // A userid already on the request takes priority: it stops a second userid from being
        // added, and it also fills the {uid} segment.
        val userId = currentUrl.queryParameter("userid")
        // One id per request, reused for the jobid parameter and the debug header so both carry
        // the same value, such as "a-" plus eight characters.
        val jobId = JobIdGenerator.generateId()
        val newUrlBuilder = currentUrl.newBuilder()
        if (currentUrl.queryParameter("lang") == null) {
            newUrlBuilder
                .addQueryParameter("lang", localeProvider.getLanguage())
        }

        newUrlBuilder
            .addQueryParameter("locale_cg", localeProvider.getCountryGroup())
            .addQueryParameter("screensize", displayConfigProvider.getScreenSize())
            .addQueryParameter("variant", displayConfigProvider.getVariant())
            .addQueryParameter("app", appConfigProvider.getAppName())
            .apply {
                if (userId == null) {
                    addQueryParameter("userid", userInfoProvider.getUid())
                }
            }
            .addQueryParameter("jobid", jobId)
            .addQueryParameter("tuuid", userInfoProvider.getTuuid())

        // Replace the "{uid}" path segment with the user id
        if (currentUrl.pathSegments.indexOf("{uid}") >= 0) {
            // For example, a request with userid=42 becomes …/42, and one without it gets the
            // provider's uid in both the query string and the path. Only the first {uid} segment
            // is replaced.
            val uid = userId ?: userInfoProvider.getUid()
            val uidIndex = currentUrl.pathSegments.indexOf("{uid}")
            newUrlBuilder.setPathSegment(uidIndex, uid)
        }

        val newUrl = newUrlBuilder.build()
        val request = chain.request().newBuilder().url(newUrl).also {
            // The debug header is added only in debug configuration; it pairs the device id with
            // this request's job id.
            if (flapConfigProvider.isDebug()) {
                it.header("jaeger-debug-id", "${userInfoProvider.getUdid()}-$jobId")
            }
        }.build()
        return chain.proceed(request)
    }

    fun createCommonParamsInterceptor(
        appConfigProvider: AppConfigProvider,
        displayConfigProvider: DisplayConfigProvider,
        localeProvider: LocaleProvider,
        flapConfigProvider: FlapConfigProvider,
        userInfoProvider: IdentityProvider,

        ): Interceptor {
        // The providers are captured and read on every request, so a changed language or user id
        // applies from the next call.
        return Interceptor { chain ->
            addCommonParams(
                flapConfigProvider,
                userInfoProvider,
                localeProvider,
                displayConfigProvider,
                appConfigProvider,
                chain
            )
        }
    }


    fun createApi(
        okHttpClient: OkHttpClient,
        flapConfigProvider: FlapConfigProvider,
        requestLoggerInterceptor: Interceptor,
        flapUrlInterceptor: Interceptor,
        sharedDataInterceptor: Interceptor,
        converterFactories: Set<Converter.Factory>
    ): FlapApi {
        val jsonConfig = JsonConfig
        val baseUrl = flapConfigProvider.getBaseUrl()
        val interceptors = listOf(
            flapUrlInterceptor,
            sharedDataInterceptor,
            requestLoggerInterceptor
        )
        // Uses newBuilder so the caller's client is left as is. Interceptors are appended after
        // any it already has and run in list order, so the logger sees the request after the other
        // two have changed it.
        val client = okHttpClient.newBuilder().also { clientBuilder ->
            clientBuilder.cookieJar(cookieJar)
            clientBuilder.interceptors().addAll(interceptors)
        }.build()


        val builder = Retrofit.Builder().client(client).also { retrofitBuilder ->
            // Ensure the "baseUrl" ends with '/' to avoid errors
            if (!baseUrl.endsWith("/")) {
                retrofitBuilder.baseUrl("$baseUrl/")
            } else {
                retrofitBuilder.baseUrl(baseUrl)
            }
            // Retrofit asks converter factories in the order added, so the set's iteration order
            // decides which converter wins for a type.
            converterFactories.forEach { converterFactory ->
                retrofitBuilder.addConverterFactory(converterFactory)
            }
            // This is the only call adapter added; FlapApi's ApiResult return types are produced
            // through it, while searchCategories' plain Response is not.
            retrofitBuilder.addCallAdapterFactory(ResultCallAdapterFactory())
        }.build()


        return builder.create()
    }
}
