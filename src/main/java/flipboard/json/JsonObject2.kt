package flipboard.json

/**
 * Base of the small models that the app reads from and writes to JSON with [JsonUtils]; [toString] gives that JSON.
 */
open class JsonObject2 {
    override fun toString(): String = JsonUtils.toJson(this)
}
