/*
 * Sealed base of player list entries, tagging each with its view type.
 */
package flipboard.activities

sealed class PlayerListItem(val viewType: TvPlayerItemType)
