package com.flipboard.networking.flap.response

import com.flipboard.networking.flap.data.FlapResult
import kotlinx.serialization.Serializable

/**
 * Answer of shortenURL and shortenSection; result is the short URL.
 */
@Serializable
class ShortenUrlResponse : FlapResult() {
    var result: String? = null
}
