package text

import java.security.MessageDigest

/**
 * Hex digests of a string (UTF-8), in the three forms that the identity SDK takes for a hashed
 * email: [hexDigest] SHA-1, [hash] SHA-256, [fingerprint] MD5.
 */
object Hashing {

    fun hexDigest(value: String): String = digest("SHA-1", value)

    fun hash(value: String): String = digest("SHA-256", value)

    fun fingerprint(value: String): String = digest("MD5", value)

    private fun digest(algorithm: String, value: String): String =
        MessageDigest.getInstance(algorithm).digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
