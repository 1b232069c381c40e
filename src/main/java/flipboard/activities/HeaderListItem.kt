/*
 * A player list entry of HEADER view type that carries the header's title.
 */
package flipboard.activities

class HeaderListItem(val title: String) : PlayerListItem(TvPlayerItemType.HEADER)
