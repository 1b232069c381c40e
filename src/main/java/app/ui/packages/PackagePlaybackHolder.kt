/*
 * Manages the play/pause icon and duration label that package rows use for audio and video items.
 * setItem records the item and resets the views. Attaching the view subscribes to playback state
 * only when the recorded item is audio, and detaching unsubscribes. Playback callbacks then switch
 * the icon between pause and play for that item.
 */
package app.ui.packages

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ads2.ActionHandler
import app.feed.AbstractVideoItem
import app.feed.AudioItem
import app.feed.ValidItem
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.model.FeedItem
import audio.AudioPlayer as PlaybackManager

class PackagePlaybackHolder constructor(itemView: View, private val actionHandler: ActionHandler) {

    private var currentItem: ValidItem<FeedItem>? = null
    private var playbackListenerRegistered = false
    private val playPauseIcon: ImageView = itemView.findViewById(R.id.package_item_playback_play_pause_icon)
    private val durationView: TextView? = itemView.findViewById(R.id.package_item_playback_duration)

    init {
        // Playback updates are subscribed only while the view is attached and only for audio
        // items. The item type is checked at each attach, and detach removes whatever attach registered.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The item type is read at attach time, so setItem must run before the view
                // attaches for an audio row to get playback updates.
                if (currentItem is AudioItem<*>) {
                    PlaybackManager.getInstance(v.context).addPlaybackStateListener(::onPlaybackStateChanged)
                    playbackListenerRegistered = true
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (playbackListenerRegistered) {
                    PlaybackManager.getInstance(v.context).removePlaybackStateListener(::onPlaybackStateChanged)
                    playbackListenerRegistered = false
                }
            }
        })
    }

    private fun onPlaybackStateChanged(currentPlayingItemId: String?, isPlaying: Boolean) {
        // The item may have been rebound to a non-audio item while the listener is still registered.
        val shouldShowPlaying = (currentItem as? AudioItem<FeedItem>)?.id == currentPlayingItemId
        playPauseIcon.setImageResource(if (shouldShowPlaying && isPlaying) R.drawable.ic_pause_overlay else R.drawable.ic_video_indicator)
    }

    fun setItem(item: ValidItem<FeedItem>?) {
        currentItem = item
        // Reset to the play indicator so that a reused holder does not keep a pause icon from its
        // previous item.
        playPauseIcon.setImageResource(R.drawable.ic_video_indicator)
        playPauseIcon.visibility = if (item is AudioItem<*> || item is AbstractVideoItem<*>) View.VISIBLE else View.GONE
        if (item is AudioItem<*>) {
            playPauseIcon.setOnClickListener { actionHandler.onClickPlayPause(item as AudioItem<FeedItem>) }
        } else {
            playPauseIcon.setOnClickListener(null)
            playPauseIcon.isClickable = false
        }
        // Only video items supply a duration, which DateUtils.formatElapsedTime treats as seconds,
        // so 125 becomes 02:05. Audio and other items give null.
        val duration = (item as? AbstractVideoItem<FeedItem>)
                ?.let { it.duration?.let { DateUtils.formatElapsedTime(it.toLong()) } }
        durationView?.let { ViewUtils.setTextOrGone(it, duration) }
    }

}
