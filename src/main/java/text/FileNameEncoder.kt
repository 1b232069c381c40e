package text

import java.security.MessageDigest

/** Turns any string (a URL, a user id) into a name that is safe for a file. */
object FileNameEncoder {

    @JvmStatic
    fun encode(value: String): String =
        MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
