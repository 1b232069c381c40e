package text

/** The map stored under [key] in a JSON map, or an empty map. */
@Suppress("UNCHECKED_CAST")
fun Map<String, *>.getMap(key: String): Map<String, Any?> = this[key] as? Map<String, Any?> ?: emptyMap()

fun Map<String, *>.getBoolean(key: String, defaultValue: Boolean): Boolean = this[key] as? Boolean ?: defaultValue

fun Map<String, *>.getString(key: String, defaultValue: String?): String? = this[key] as? String ?: defaultValue
