package text

import java.net.URLDecoder
import java.net.URLEncoder

/** Encodes values for use in request URLs, and decodes them. */
object PageKeyEncoder {

    @JvmStatic
    fun encode(value: String?): String = if (value == null) "" else URLEncoder.encode(value, "UTF-8")

    @JvmStatic
    fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

    @JvmStatic
    fun decodeNullable(value: String?): String? = value?.let { decode(it) }
}
