package flipboard.json

/**
 * Base of the small models that the app reads from and writes to JSON with [JsonUtils].
 */
open class JsonObject2
