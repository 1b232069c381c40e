/*
 * Wraps a video item as the player list's current-video-info entry.
 */
package flipboard.activities

import app.feed.AbstractVideoItem
import flipboard.model.FeedItem

class VideoItemState(
    val videoItem: AbstractVideoItem<FeedItem>
) : PlayerListItem(TvPlayerItemType.CURRENT_VIDEO_INFO)
