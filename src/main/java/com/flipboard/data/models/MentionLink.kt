package com.flipboard.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A mention sent along with a comment, one JSON string per mention, in the section-link shape.
 */
@Serializable
data class MentionLink(
    @SerialName("remoteid")
    val remoteId: String,
    val title: String,
    val type: String = "user",
    val service: String? = null,
)
