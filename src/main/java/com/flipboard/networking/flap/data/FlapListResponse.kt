package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * A content-API answer holding a list of items.
 */
@Serializable
data class FlapListResponse<T>(
    val success: Boolean = false,
    val items: List<T> = emptyList(),
)
