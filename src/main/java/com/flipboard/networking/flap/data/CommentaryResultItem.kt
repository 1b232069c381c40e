package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable
import model.ShareItem

/**
 * The commentary of one social id; items holds the likes or flips asked for.
 */
@Serializable
data class CommentaryResultItem(
    val id: String? = null,
    val socialId: String? = null,
    val items: List<ShareItem>? = null,
)
