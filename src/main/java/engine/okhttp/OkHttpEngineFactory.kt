package engine.okhttp

import np.b_2
import np.k_2

public object OkHttpEngineFactory : k_2<OkHttpConfig> {
    override fun a(block: OkHttpConfig.() -> Unit): b_2 {
        // Each call applies the block to a new config, so engines built separately start from
        // separate settings.
        val config = OkHttpConfig().apply(block)
        return OkHttpEngine(config)
    }

    /**
     * Every instance compares equal, so hashCode returns one fixed value.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OkHttpEngineFactory) return false
        return true
    }

    override fun hashCode(): Int = -1133440277

    override fun toString(): String = "OkHttp"
}
