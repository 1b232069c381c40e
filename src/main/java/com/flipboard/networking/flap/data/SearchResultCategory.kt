package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * One category of a section search answer.
 */
@Serializable
data class SearchResultCategory(
    val category: String? = null,
    val categoryTitle: String? = null,
    val searchResultItems: List<SearchResultItem>? = null,
)
