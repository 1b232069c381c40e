/*
 * Builds the Jira Retrofit service once, on first access, from the app's HTTP client plus the
 * header interceptor, aimed at the backend's REST path.
 */
package flipboard.jira

import flipboard.json.JsonUtils
import flipboard.service.FlapBaseUrlSettings
import flipboard.service.FlipboardManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import kotlin.lazy
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal class JiraClient {
    private val lazyService =
        lazy { createService() }
    val service: JiraApi
        get() = lazyService.value
    /**
     * JvmName makes this getter compile to api(), so on the JVM it does not clash with getApi()
     * below. Both return the same lazy instance.
     */
    val api: JiraApi @JvmName("api") get() = service
    fun getApi(): JiraApi = service

    companion object {
        private fun createService(): JiraApi {
            val clientBuilder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
            clientBuilder.interceptors().add(HeaderInterceptor())
            val client = clientBuilder.build()

            return Retrofit.Builder()
                .baseUrl(FlapBaseUrlSettings.baseUrl.removeSuffix("/") + "/rest/api/2/")
                .client(client)
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(JsonUtils.getGson()))
                .build().create(JiraApi::class.java)
        }
    }
}
