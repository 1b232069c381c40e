package text

/** Typed reads from JSON maps, and small null-safe checks. */
object MapUtils {

    @JvmStatic
    fun getString(map: Map<String, *>?, key: String, defaultValue: String?): String? =
        map?.get(key) as? String ?: defaultValue

    @JvmStatic
    fun getBoolean(map: Map<String, *>?, key: String, defaultValue: Boolean): Boolean =
        map?.get(key) as? Boolean ?: defaultValue

    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean = value == null || value.isEmpty()

    /** Equality where null equals only null. */
    @JvmStatic
    fun safeEquals(a: Any?, b: Any?): Boolean = a == b
}
