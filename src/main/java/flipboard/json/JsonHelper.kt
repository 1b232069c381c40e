package flipboard.json

/**
 * Copies and logs objects through JSON.
 */
object JsonHelper {
    @JvmStatic
    fun toJson(obj: Any?): String = JsonUtils.toJson(obj)

    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T? = JsonUtils.fromJson(json, type)
}
