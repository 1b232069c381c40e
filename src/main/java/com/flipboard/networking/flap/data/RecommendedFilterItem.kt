package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * A section recommended as a board filter.
 */
@Serializable
data class RecommendedFilterItem(
    val remoteid: String? = null,
    val title: String? = null,
    val feedType: String? = null,
    val service: String? = null,
    val imageURL: String? = null,
)
