package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * One result of a section search.
 */
@Serializable
data class SearchResultItem(
    val remoteid: String? = null,
    val title: String? = null,
    val description: String? = null,
    val feedType: String? = null,
    val service: String? = null,
    val imageURL: String? = null,
    val category: String? = null,
    val categoryTitle: String? = null,
)
