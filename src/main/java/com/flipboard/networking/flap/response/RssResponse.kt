package com.flipboard.networking.flap.response

import com.flipboard.networking.flap.data.FlapResult
import kotlinx.serialization.Serializable

/**
 * Answer of findOrAddRssFeed: the feeds found for the URL.
 */
@Serializable
class RssResponse : FlapResult() {
    var feeds: List<SectionLink> = emptyList()
}
