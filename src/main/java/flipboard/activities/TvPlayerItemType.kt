/*
 * Names the kinds of rows a TV player list can show.
 */
package flipboard.activities

enum class TvPlayerItemType {
    CURRENT_VIDEO_INFO, HEADER, VIDEO_ITEM, NO_MORE_VIDEOS
}
