/*
 * A player list entry of VIDEO_ITEM type that wraps one video item.
 */
package flipboard.activities

import app.feed.VideoItem
import flipboard.model.FeedItem

class VideoListItem(val videoItem: VideoItem<FeedItem>) : PlayerListItem(TvPlayerItemType.VIDEO_ITEM)
