package engine.okhttp

import io.ktor.client.engine.HttpClientEngineConfig
import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * Properties are mutable so the factory's block can set them before the engine is built.
 */
public class OkHttpConfig : HttpClientEngineConfig() {

    /**
     * The [OkHttpClient] to use, or `null`.
     */
    public var client: OkHttpClient? = null

    /**
     * The default value is `10`.
     */
    public var timeout: Int = 10

    /**
     * The block for configuring [OkHttpClient.Builder].
     */
    public var block: OkHttpClient.Builder.() -> Unit = {
        followRedirects(false)
        followSslRedirects(false)
        retryOnConnectionFailure(true)
    }

    /**
     * The [WebSocket.Factory] to use, or `null`.
     */
    public var requestBuilder: WebSocket.Factory? = null
}
