/*
 * A player list entry of NO_MORE_VIDEOS type that carries no data.
 */
package flipboard.activities

class NoMoreVideosItem : PlayerListItem(TvPlayerItemType.NO_MORE_VIDEOS)
