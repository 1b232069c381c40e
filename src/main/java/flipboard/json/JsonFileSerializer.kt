package flipboard.json

import com.google.gson.reflect.TypeToken
import persistence.FileSerializer
import java.io.File

/**
 * Stores each value as a JSON file; a missing or unreadable file reads as null.
 */
class JsonFileSerializer : FileSerializer {
    override fun write(file: File, obj: Any?) {
        JsonUtils.toJsonFile(obj, file)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> read(file: File, type: Class<T>): T = JsonUtils.fromJsonFile(file, type) as T

    @Suppress("UNCHECKED_CAST")
    override fun <T> readWithType(file: File, type: TypeToken<T>): T = JsonUtils.fromJsonFile(file, type) as T
}
