package com.flipboard.networking.flap.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A link to a section as the content API sends it.
 */
@Serializable
data class SectionLink(
    @SerialName("remoteid")
    val remoteId: String? = null,
    val type: String? = null,
    val title: String? = null,
    val feedType: String? = null,
    val service: String? = null,
)
