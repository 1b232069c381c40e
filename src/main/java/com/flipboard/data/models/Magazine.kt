package com.flipboard.data.models

import kotlinx.serialization.Serializable

/**
 * A magazine of the user, as the flip and notification screens show it. Times are epoch
 * milliseconds; [visibility] is "public" or "private".
 */
@Serializable
data class Magazine(
    val title: String = "",
    val remoteId: String = "",
    val service: String = "",
    val target: String = "",
    val description: String = "",
    val imageURL: String? = null,
    val dateCreated: Long? = null,
    val lastVisited: Long = 0L,
    val visibility: String = "",
    val category: String? = null,
    val isDefault: Boolean = false,
    val userId: String = "",
    val exchange: Boolean = false,
) : java.io.Serializable {

    val id: String
        get() = remoteId

    val isPrivate: Boolean
        get() = visibility == "private"

    val thumbnail: String?
        get() = imageURL

    val createdTime: Long
        get() = dateCreated ?: 0L

    val createdAt: Long
        get() = createdTime

    val lastUpdatedTime: Long
        get() = lastVisited

    val updatedAt: Long
        get() = lastUpdatedTime
}
