/*
 * Wraps another request body and deflate-compresses its bytes as OkHttp writes them out.
 */
package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import java.util.zip.Deflater

class DeflateRequestBody(private val requestBody: RequestBody) : RequestBody() {
	// length is unknown until the body has been compressed
	override fun contentLength(): Long = -1

	override fun contentType(): MediaType? = requestBody.contentType()

	override fun writeTo(sink: BufferedSink) {
		val deflaterSink = DeflaterSink(sink, Deflater()).buffer()

		// Closing the buffered deflater sink finishes the compressed stream; without it the final
		// deflate bytes would stay unwritten.
		deflaterSink.use {
			requestBody.writeTo(it)
		}
	}
}
