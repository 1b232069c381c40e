package text

import com.google.gson.GsonBuilder

private val prettyGson by lazy { GsonBuilder().setPrettyPrinting().serializeNulls().create() }

/**
 * The object as indented JSON, or null when it cannot be written as JSON.
 */
fun Any?.toPrettyJson(): String? = try {
    prettyGson.toJson(this)
} catch (e: RuntimeException) {
    null
} catch (e: StackOverflowError) {
    null
}
