package text

import java.net.URLEncoder

/** Encodes values for use in request URLs. */
object PageKeyEncoder {

    @JvmStatic
    fun encode(value: String?): String = if (value == null) "" else URLEncoder.encode(value, "UTF-8")

    @JvmStatic
    fun h(value: String?): String = encode(value)
}
