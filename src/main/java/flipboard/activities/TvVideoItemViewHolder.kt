/*
 * Inflates and binds one video row of the TV player list. bindItem copies a video's image, title,
 * publisher, duration, avatar and creation time into the row's views and remembers the item. A
 * click on the row hands that remembered item to the callback given at construction.
 */
package flipboard.activities

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.ValidItem
import app.feed.VideoItem
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.util.ImageLoader
import time.DateFormatter

internal class TvVideoItemViewHolder(parent: ViewGroup, onClickVideo: (ValidItem<FeedItem>) -> Unit)
    : PlayerItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_item_video, parent, false)) {

    /**
     * Set only by bindItem; the click listener reads it, so the holder must be bound before a
     * click arrives.
     */
    private lateinit var videoItem: VideoItem<FeedItem>
    private val mediaView: FLMediaView = itemView.findViewById(R.id.tv_player_item_video_media)
    private val titleView: TextView = itemView.findViewById(R.id.tv_player_item_video_title)
    private val durationView: TextView = itemView.findViewById(R.id.tv_player_item_playback_duration)
    private val publisherView: TextView = itemView.findViewById(R.id.tv_player_item_video_publisher_name)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.tv_player_item_video_publisher_avatar)
    private val timestampView: TextView = itemView.findViewById(R.id.tv_player_item_video_timestamp)

    init {
        itemView.setOnClickListener {
            onClickVideo.invoke(videoItem)
        }
    }

    override fun bindItem(item: PlayerListItem) {
        // Holds only for VideoListItem; binding any other PlayerListItem throws ClassCastException
        // here.
        videoItem = (item as VideoListItem).videoItem
        ImageLoader.create(itemView.context).validImage(videoItem.image).into(mediaView)
        titleView.text = videoItem.title
        publisherView.text = videoItem.authorSectionLink?.title
        // Duration is formatted as elapsed seconds, e.g. 125 becomes 02:05; a null duration is
        // passed on to setTextOrHide as null.
        ViewUtils.setTextOrHide(durationView, videoItem.duration?.let {
            DateUtils.formatElapsedTime(it.toLong())
        })
        // Visibility is set in both branches because a reused holder may still carry the state
        // from its previous binding.
        if (videoItem.authorSectionLink?.image != null) {
            avatarView.visibility = View.VISIBLE;
            ImageLoader.create(itemView.context).noBorder().validImage(videoItem.authorSectionLink?.image).into(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }
        ViewUtils.setTextOrHide(timestampView, videoItem.dateCreated?.let {
            DateFormatter.formatTimestamp(it, itemView.context, false)
        })
    }
}
