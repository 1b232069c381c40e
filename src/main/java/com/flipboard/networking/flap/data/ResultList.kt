/*
 * Generic serializable wrapper around a required, non-null list of results of type T.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
public data class ResultList<T>(
    public val results: List<T>,
)
