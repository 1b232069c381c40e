package urls

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A web (http or https) URL that has been parsed and normalised. [toString] gives the URL in its
 * normalised form.
 */
class ParsedUrl private constructor(private val url: HttpUrl) {

    override fun toString(): String = url.toString()

    companion object {
        /** Null when the text is not an http or https URL. */
        @JvmStatic
        fun parse(url: String): ParsedUrl? = url.toHttpUrlOrNull()?.let { ParsedUrl(it) }
    }
}
