package text

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.zip.Deflater

/** This text encoded for a form body (application/x-www-form-urlencoded, UTF-8). */
fun String.encode(): String = URLEncoder.encode(this, "UTF-8")

/** These bytes compressed whole with deflate (zlib format), as a "deflate" content encoding expects. */
fun ByteArray.compressAll(): ByteArray {
    val deflater = Deflater()
    deflater.setInput(this)
    deflater.finish()
    val output = ByteArrayOutputStream(size)
    val buffer = ByteArray(4096)
    while (!deflater.finished()) {
        output.write(buffer, 0, deflater.deflate(buffer))
    }
    deflater.end()
    return output.toByteArray()
}
