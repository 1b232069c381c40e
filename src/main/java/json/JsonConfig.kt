package json

import kotlinx.serialization.json.Json

/**
 * The JSON settings for the content API: keys the app does not know are skipped.
 */
val JsonConfig: Json = Json { ignoreUnknownKeys = true }
