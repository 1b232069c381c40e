package flipboard.json

/**
 * Serializes objects for logs and reports: null when the object cannot be written as JSON.
 */
object JsonSerializer {
    @JvmStatic
    fun toJson(obj: Any?): String? = try {
        JsonUtils.toJson(obj)
    } catch (e: RuntimeException) {
        null
    } catch (e: StackOverflowError) {
        null
    }
}
