package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Answer to posting a comment; commentId is the id of the new comment.
 */
@Serializable
class CommentPostResult : FlapResult() {
    var commentId: String? = null
}
