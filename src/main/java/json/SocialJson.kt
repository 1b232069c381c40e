package json

import kotlinx.serialization.json.Json

/**
 * The JSON settings for social data the app sends: default values are written too, and keys the
 * app does not know are skipped when reading.
 */
val socialJsonWithDefaults: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
