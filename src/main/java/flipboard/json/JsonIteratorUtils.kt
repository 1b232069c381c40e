package flipboard.json

/**
 * Helpers for [JsonIterator].
 */
object JsonIteratorUtils {
    @JvmStatic
    fun <T> toList(iterator: JsonIterator<T>): List<T> = JsonIterator.readAll(iterator)
}
