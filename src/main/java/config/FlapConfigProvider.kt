package config

/**
 * Where the content API is and whether requests carry the debug trace header.
 */
interface FlapConfigProvider {
    fun getBaseUrl(): String

    fun isDebug(): Boolean
}
