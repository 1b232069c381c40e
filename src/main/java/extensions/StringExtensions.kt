package extensions

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Fills the format's placeholders in the device's locale.
 */
fun formatLocalized(format: String, vararg args: Any?): String = String.format(format, *args)

/**
 * The string as a plain-text part of a multipart request.
 */
fun String.toRequestBodyPart(): RequestBody = toRequestBody("text/plain".toMediaTypeOrNull())
