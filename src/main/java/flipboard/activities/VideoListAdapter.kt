/*
 * Keeps the rows of the TV player list and maps each row to a view holder by its view type.
 * setVideoList rebuilds the whole list in a fixed order: the current video if one is given, then a
 * header, then either the videos or a single no-more-videos row. addItem appends one video row.
 * Binding a row near the end asks the ActionHandler to refresh the section.
 */
package flipboard.activities

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ads2.ActionHandler
import app.feed.ValidItem
import app.feed.VideoItem
import flipboard.model.FeedItem
import flipboard.model.toVideoItem

class VideoListAdapter(
        private val actionHandler: ActionHandler,
        private val onClickVideo: (item: ValidItem<FeedItem>) -> Unit,
) : RecyclerView.Adapter<PlayerItemViewHolder>() {
    private val rows = mutableListOf<PlayerListItem>()

    fun addItem(item: VideoItem<FeedItem>) {
        rows.add(VideoListItem(item))
        notifyItemInserted(rows.lastIndex)
    }

    override fun onBindViewHolder(holder: PlayerItemViewHolder, position: Int) {
        holder.bindItem(rows[position])
        // Fires for the last rows. With 20 rows, positions 14 to 19 satisfy position + 5 >= 19.
        if (position + 5 >= rows.size - 1) {
            actionHandler.refreshSection()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlayerItemViewHolder {
        // viewType is the ordinal returned by getItemViewType, so entries[viewType] gives back the
        // same enum.
        return when (TvPlayerItemType.entries[viewType]) {
            TvPlayerItemType.CURRENT_VIDEO_INFO -> CurrentVideoViewHolder(parent, actionHandler)
            TvPlayerItemType.HEADER -> FeedHeaderViewHolder(parent)
            TvPlayerItemType.VIDEO_ITEM -> TvVideoItemViewHolder(parent, onClickVideo)
            TvPlayerItemType.NO_MORE_VIDEOS -> NoMoreVideosViewHolder(parent)
        }
    }

    fun setVideoList(
            currentVideoItem: FeedItem?,
            items: List<VideoItem<FeedItem>>,
            headerTitle: String,
    ) {
        rows.clear()

        // Skipped when there is no current item or toVideoItem returns null.
        currentVideoItem?.toVideoItem(false)?.let {
            rows.add(VideoItemState(it))
        }
        rows.add(HeaderListItem(headerTitle))

        if (items.isEmpty()) {
            rows.add(NoMoreVideosItem())
        } else {
            items.forEach { rows.add(VideoListItem(it)) }
        }

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].viewType.ordinal
}
