package flipboard.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type

/**
 * The app's JSON layer, on one shared Gson. Null input reads as null; the file readers also give
 * null for a missing or unreadable file.
 */
object JsonUtils {

    private val sharedGson: Gson by lazy { createGson() }

    @JvmStatic
    fun createGson(): Gson = GsonBuilder().create()

    @JvmStatic
    fun getGson(): Gson = sharedGson

    @JvmStatic
    fun getMapper(): Gson = sharedGson

    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = json?.let { sharedGson.fromJson(it, type) }

    @JvmStatic
    fun <T> fromJson(json: String?, type: TypeToken<T>): T? = json?.let { sharedGson.fromJson<T>(it, type.type) }

    @JvmStatic
    fun <T> fromJson(bytes: ByteArray?, type: Class<T>): T? = bytes?.let { fromBytes(it, type) }

    @JvmStatic
    fun <T> fromJson(stream: InputStream?, type: Class<T>): T? = stream?.let { read(it, type) }

    @JvmStatic
    fun <T> fromJson(stream: InputStream?, type: TypeToken<T>): T? = stream?.let { read(it, type.type) }

    @JvmStatic
    fun <T> fromBytes(bytes: ByteArray, type: Class<T>): T? = read(bytes.inputStream(), type)

    @JvmStatic
    fun <T> fromBytes(bytes: ByteArray, type: TypeToken<T>): T? = read(bytes.inputStream(), type.type)

    @JvmStatic
    fun <T> parse(json: String, type: TypeToken<T>): T = sharedGson.fromJson(json, type.type)

    @JvmStatic
    fun <T> listFromJson(json: String, type: TypeToken<T>): T = sharedGson.fromJson(json, type.type)

    /** Null when the element does not fit the type (a config of the wrong shape counts as none). */
    @JvmStatic
    fun <T> fromJsonElement(element: JsonElement, type: Class<T>): T? =
        try { sharedGson.fromJson(element, type) } catch (e: JsonParseException) { null }

    @JvmStatic
    fun toJsonElement(obj: Any?): JsonElement = sharedGson.toJsonTree(obj)

    @JvmStatic
    fun toJson(obj: Any?): String = sharedGson.toJson(obj)

    @JvmStatic
    fun toJsonString(obj: Any?): String = sharedGson.toJson(obj)

    @JvmStatic
    fun toJsonBytes(obj: Any?): ByteArray = toJson(obj).toByteArray(Charsets.UTF_8)

    @JvmStatic
    fun <T> fromFile(file: File, type: Class<T>): T? = fromJsonFile(file, type)

    @JvmStatic
    fun <T> fromJsonFile(file: File, type: Class<T>): T? = readFile(file, type)

    @JvmStatic
    fun <T> fromJsonFile(file: File, type: TypeToken<T>): T? = readFile(file, type.type)

    @JvmStatic
    fun toJsonFile(obj: Any?, file: File) {
        file.parentFile?.mkdirs()
        file.writer(Charsets.UTF_8).use { sharedGson.toJson(obj, it) }
    }

    @JvmStatic
    fun writeToFile(obj: Any?, file: File) = toJsonFile(obj, file)

    /**
     * Reads the values of a stream of JSON values (one after the other, as the feed sends them).
     */
    @JvmStatic
    fun <T> fromJsonStreaming(stream: InputStream, type: Class<T>): JsonIterator<T> = JsonIterator(sharedGson, stream, type)

    @JvmStatic
    fun <T> fromJsonStreamingGson(stream: InputStream, type: TypeToken<T>): JsonIterator<T> = JsonIterator(sharedGson, stream, type.type)

    @JvmStatic
    fun <T> iterate(stream: InputStream, type: Class<T>): JsonIterator<T>? = fromJsonStreaming(stream, type)

    @JvmStatic
    fun <T> iterateWithType(stream: InputStream, type: TypeToken<T>): JsonIterator<T>? = fromJsonStreamingGson(stream, type)

    private fun <T> read(stream: InputStream, type: Type): T? =
        InputStreamReader(stream, Charsets.UTF_8).use { sharedGson.fromJson<T>(it, type) }

    private fun <T> readFile(file: File, type: Type): T? {
        if (!file.exists()) {
            return null
        }
        return try {
            read(file.inputStream(), type)
        } catch (e: IOException) {
            null
        } catch (e: RuntimeException) {
            null
        }
    }
}
