package urls

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** An http or https URL that has been parsed; anything else does not parse. */
class WebUrl private constructor(private val url: HttpUrl) {
    val scheme: String get() = url.scheme
    val host: String get() = url.host
    val pathSegments: List<String> get() = url.pathSegments

    fun queryParameter(name: String): String? = url.queryParameter(name)

    /** A builder that starts from this URL, to add query parameters to it. */
    fun newBuilder(): HttpUrl.Builder = url.newBuilder()

    override fun toString(): String = url.toString()

    override fun equals(other: Any?): Boolean = other is WebUrl && other.url == url

    override fun hashCode(): Int = url.hashCode()

    companion object {
        /** The parsed [url], or null when it is not an http(s) URL. */
        @JvmStatic
        fun parseOrNull(url: String): WebUrl? = url.toHttpUrlOrNull()?.let(::WebUrl)

        @JvmStatic
        fun parse(url: String): WebUrl? = parseOrNull(url)
    }
}
