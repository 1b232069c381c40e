/*
 * Inflates the header row of the player list and puts a HeaderListItem's title into its text view.
 * bindItem casts its argument, so binding any other item type throws.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import app.prefs.ViewUtils

import flipboard.core.R

internal class FeedHeaderViewHolder(parent: ViewGroup) :
    PlayerItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.tv_player_feed_header, parent, false)
    ) {
    private val titleView: TextView = itemView.findViewById(R.id.tv_player_feed_header_title)

    override fun bindItem(item: PlayerListItem) {
        item as HeaderListItem
        ViewUtils.updateText(titleView, item.title)
    }
}
