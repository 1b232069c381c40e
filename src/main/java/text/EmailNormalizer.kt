package text

import java.util.Locale

/** The one form of an email address that is stored and hashed: trimmed, lower case. */
object EmailNormalizer {

    fun normalize(email: String): String = email.trim().lowercase(Locale.ROOT)
}
