package flipboard.json

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type

/**
 * Reads JSON values one at a time from a stream of values. A value that does not parse is skipped
 * and reported by next() as a NoSuchElementException, so the caller can go on with the next one.
 */
class JsonIterator<T>(private val gson: Gson, stream: InputStream, private val type: Type) : Iterator<T>, Closeable {

    private val reader = JsonReader(InputStreamReader(stream, Charsets.UTF_8)).apply { isLenient = true }

    private var closed = false

    override fun hasNext(): Boolean {
        if (closed) {
            return false
        }
        return try {
            reader.peek() != JsonToken.END_DOCUMENT
        } catch (e: IOException) {
            false
        }
    }

    override fun next(): T {
        if (!hasNext()) {
            throw NoSuchElementException()
        }
        return try {
            gson.fromJson<T>(reader, type)
        } catch (e: RuntimeException) {
            try {
                reader.skipValue()
            } catch (ignored: IOException) {
                // the stream cannot go on; hasNext() will report the end
            }
            throw NoSuchElementException(e.message).apply { initCause(e) }
        }
    }

    override fun close() {
        closed = true
        reader.close()
    }

    companion object {
        /**
         * Reads every value, then closes the iterator; values that do not parse are left out.
         */
        @JvmStatic
        fun <T> readAll(iterator: JsonIterator<T>): List<T> = iterator.use {
            val items = mutableListOf<T>()
            while (it.hasNext()) {
                try {
                    items += it.next()
                } catch (e: NoSuchElementException) {
                    // skip the value that did not parse
                }
            }
            items
        }
    }
}
