package com.flipboard.networking.flap.response

import com.flipboard.networking.flap.data.FlapResult
import kotlinx.serialization.Serializable
import model.RootComment

/**
 * Answer of the comments, comment, commentary and activity calls: one entry per social id.
 */
@Serializable
class ActivityItemsResponse : FlapResult() {
    var items: List<RootComment> = emptyList()
}
