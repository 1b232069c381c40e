/*
 * Represents a protocol as a name plus major and minor version numbers. Two instances are equal
 * only when all three fields match, and the hash mixes the same three fields.
 */
package app.http

class Protocol(private val name: String, private val major: Int, private val minor: Int) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Protocol) return false
        if (name != other.name) return false
        if (major != other.major) return false
        if (minor != other.minor) return false
        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // Multiplying by 31 before adding each field makes HTTP 1.0 and HTTP 0.1 hash differently.
        result = 31 * result + major.hashCode()
        result = 31 * result + minor.hashCode()
        return result
    }

    override fun toString(): String {
        // For example, HTTP_1_1 prints as HTTP/1.1 and SPDY_3 prints as SPDY/3.0.
        return "$name/$major.$minor"
    }


    companion object {
        val HTTP_2_0 = Protocol("HTTP", 2, 0)
        val HTTP_1_1 = Protocol("HTTP", 1, 1)
        val HTTP_1_0 = Protocol("HTTP", 1, 0)
        val SPDY_3 = Protocol("SPDY", 3, 0)
        val QUIC = Protocol("QUIC", 1, 0)
    }
}
