package json

import kotlinx.serialization.json.Json

/**
 * The app's JSON format for the server's and SDKs' data: keys the app's models don't name are
 * skipped, so new fields from the server don't break decoding.
 */
val AppJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}
