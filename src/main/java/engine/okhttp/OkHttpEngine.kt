package engine.okhttp

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.ConnectTimeoutException
import io.ktor.client.plugins.SocketTimeoutException
import io.ktor.client.request.HttpRequestData
import java.io.IOException

/**
 * The engine [OkHttpEngineFactory] builds: Ktor's OkHttp engine, set up from this package's
 * [OkHttpConfig], whose settings are Ktor's under other names: [OkHttpConfig.client] is the
 * preconfigured client, [OkHttpConfig.timeout] the number of clients kept for different timeout
 * settings (10 in both), [OkHttpConfig.block] the builder block and
 * [OkHttpConfig.requestBuilder] the WebSocket factory.
 */
@Suppress("DEPRECATION")
internal fun OkHttpEngine(settings: OkHttpConfig): HttpClientEngine {
    val engineConfig = io.ktor.client.engine.okhttp.OkHttpConfig().apply {
        threadsCount = settings.threadsCount
        pipelining = settings.pipelining
        proxy = settings.proxy
        preconfigured = settings.client
        clientCacheSize = settings.timeout
        config(settings.block)
        webSocketFactory = settings.requestBuilder
    }
    return io.ktor.client.engine.okhttp.OkHttpEngine(engineConfig)
}

/**
 * A timeout while connecting becomes Ktor's connect timeout, any other socket timeout Ktor's
 * socket timeout; other failures are passed on as they are.
 */
internal fun mapOkHttpException(request: HttpRequestData, origin: IOException): Throwable =
    when {
        origin !is java.net.SocketTimeoutException -> origin
        origin.message?.contains("connect", ignoreCase = true) == true ->
            ConnectTimeoutException(request, origin)
        else -> SocketTimeoutException(request, origin)
    }
