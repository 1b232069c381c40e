/*
 * Inflates the fixed "no more videos" row of the player list; binding changes nothing because the
 * row shows no item data.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup

import flipboard.core.R

internal class NoMoreVideosViewHolder(parent: ViewGroup) :
    PlayerItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.tv_player_no_more_videos, parent, false)
    ) {
    override fun bindItem(item: PlayerListItem) {
    }
}
