/*
 * Creates OkHttp-backed engines. Each create call applies the caller's block to a fresh
 * OkHttpConfig and wraps that config in a new OkHttpEngine.
 */
package engine.okhttp

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.HttpClientEngineFactory

public object OkHttpEngineFactory : HttpClientEngineFactory<OkHttpConfig> {
    override fun create(block: OkHttpConfig.() -> Unit): HttpClientEngine {
        val config = OkHttpConfig().apply(block)
        return OkHttpEngine(config)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OkHttpEngineFactory) return false
        return true
    }

    /**
     * This hash is fixed, which matches equals treating every OkHttpEngineFactory as equal.
     */
    override fun hashCode(): Int = -1133440277

    override fun toString(): String = "OkHttp"
}
