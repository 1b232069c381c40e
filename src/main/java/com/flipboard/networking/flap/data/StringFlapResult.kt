package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * A content-API answer whose result is a single string, such as a URL.
 */
@Serializable
open class StringFlapResult : FlapResult() {
    var result: String? = null
}
