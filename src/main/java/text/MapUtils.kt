package text

import java.io.Closeable
import java.io.File
import java.io.IOException

/** Typed reads from JSON maps, and small null-safe checks. */
object MapUtils {

    @JvmStatic
    fun toDisplayText(text: String?): String? = text?.toDisplayText()

    @JvmStatic
    fun getString(map: Map<String, *>?, key: String, defaultValue: String?): String? =
        map?.get(key) as? String ?: defaultValue

    @JvmStatic
    fun getBoolean(map: Map<String, *>?, key: String, defaultValue: Boolean): Boolean =
        map?.get(key) as? Boolean ?: defaultValue

    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean = value == null || value.isEmpty()

    @JvmStatic
    fun isEmpty(value: String?): Boolean = isNullOrEmpty(value)

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    @JvmStatic
    fun <T> listOf(items: Array<T>): List<T> = items.toList()

    /** Equality where null equals only null. */
    @JvmStatic
    fun safeEquals(a: Any?, b: Any?): Boolean = a == b

    /** The map stored under [key], or an empty map. */
    @JvmStatic
    fun getMap(map: Map<String, *>, key: String): Map<String, Any?> = map.getMap(key)

    /** A new map with the entries of [first], then those of [second] (which win on equal keys). */
    @JvmStatic
    fun merge(first: Map<String?, Any?>, second: Map<String, Any?>): Map<String?, Any?> = first + second

    /** [obj] as indented JSON text, for reading on a debug screen. */
    @JvmStatic
    fun toText(obj: Any?): String = com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(flipboard.json.JsonUtils.toJsonElement(obj))

    /** Deletes [file], and everything in it when it is a directory. */
    @JvmStatic
    fun deleteRecursively(file: File?): Boolean = file?.deleteRecursively() ?: false

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
        }
    }
}
