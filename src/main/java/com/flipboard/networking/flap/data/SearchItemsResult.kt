package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Answer of a section search without categories.
 */
@Serializable
data class SearchItemsResult(
    val searchResultItems: List<SearchResultItem>? = null,
    val code: Int? = null,
    val time: Long? = null,
)
