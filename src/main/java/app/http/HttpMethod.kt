/*
 * Wraps an HTTP method name in a value type whose equality and hash depend only on that string, so
 * an instance built from a string matches the predefined constant.
 */
package app.http

class HttpMethod(val value: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HttpMethod) return false
        // Comparison is case-sensitive: HttpMethod("get") is not equal to GET.
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String {
        return value
    }

    companion object {
        val GET = HttpMethod("GET")
        val POST = HttpMethod("POST")
        val PUT = HttpMethod("PUT")
        val PATCH = HttpMethod("PATCH")
        val DELETE = HttpMethod("DELETE")
        val HEAD = HttpMethod("HEAD")
        val OPTIONS = HttpMethod("OPTIONS")

        /**
         * Holds the seven predefined methods.
         */
        val all = listOf(GET, POST,
            PUT, PATCH,
            DELETE, HEAD,
            OPTIONS
        )
    }

}
