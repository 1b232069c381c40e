package text

/** Compares dotted version strings ("4.3.40") part by part. */
object VersionUtils {

    /** Whether [version] is [minVersion] or later; a missing or empty [minVersion] sets no bound. */
    @JvmStatic
    fun isAtLeast(version: String, minVersion: String?): Boolean {
        if (minVersion.isNullOrEmpty()) return true
        val a = version.split('.')
        val b = minVersion.split('.')
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrNull(i)?.toIntOrNull() ?: 0
            val y = b.getOrNull(i)?.toIntOrNull() ?: 0
            if (x != y) return x > y
        }
        return true
    }

    @JvmStatic
    fun isVersionAtLeast(version: String, minVersion: String?): Boolean = isAtLeast(version, minVersion)

    @JvmStatic
    fun isSameVersion(version: String, minVersion: String?): Boolean = isAtLeast(version, minVersion)
}
