/*
 * Serializable search category response; stream, code and time each default to null when absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
public data class SearchCategoriesResult(
    public val stream: List<SearchResultCategory>? = null,
    public val code: Int? = null,
    public val time: Long? = null,
)
