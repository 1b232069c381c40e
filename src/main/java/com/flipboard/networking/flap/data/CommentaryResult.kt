package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Answer of the social calls that return commentary: one entry per requested social id.
 */
@Serializable
class CommentaryResult : FlapResult() {
    var items: List<CommentaryResultItem>? = null
}
