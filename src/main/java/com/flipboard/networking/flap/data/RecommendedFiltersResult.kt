/*
 * Serializable holder for recommended filter items; a missing results field deserializes as an
 * empty list.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
public data class RecommendedFiltersResult(
    public val results: List<RecommendedFilterItem>? = emptyList(),
)
