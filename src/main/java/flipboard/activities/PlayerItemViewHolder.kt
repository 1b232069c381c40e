/*
 * Sealed base for player list view holders, each binding one PlayerListItem.
 */
package flipboard.activities

import android.view.View

import androidx.recyclerview.widget.RecyclerView

sealed class PlayerItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bindItem(item: PlayerListItem)
}
