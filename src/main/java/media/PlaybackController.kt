package media

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import app.feed.AudioItem
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Plays one audio item at a time for the whole app and tells its listeners which item is current
 * and whether it is playing.
 */
class PlaybackController private constructor(private val context: Context) {
    private var player: MediaPlayer? = null
    private var currentItemId: String? = null
    private var playing = false
    private var prepared = false
    private val listeners = ArrayList<(currentItemId: String?, isPlaying: Boolean) -> Unit>()

    fun isCurrentItem(item: AudioItem<*>): Boolean = currentItemId != null && item.id == currentItemId

    /** Stops whatever plays and starts [item] once its media has loaded. */
    fun play(item: AudioItem<FeedItem>, section: Section) {
        release()
        currentItemId = item.id
        val mediaPlayer = MediaPlayer()
        mediaPlayer.setAudioAttributes(
            AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setUsage(AudioAttributes.USAGE_MEDIA).build()
        )
        mediaPlayer.setOnPreparedListener {
            prepared = true
            it.start()
            setPlaying(true)
        }
        mediaPlayer.setOnCompletionListener { setPlaying(false) }
        mediaPlayer.setOnErrorListener { _, _, _ ->
            release()
            notifyListeners()
            true
        }
        mediaPlayer.setDataSource(context, android.net.Uri.parse(item.mediaUrl))
        mediaPlayer.prepareAsync()
        player = mediaPlayer
        notifyListeners()
    }

    /** Pauses the current item, or resumes it when paused. */
    fun togglePause() {
        val mediaPlayer = player ?: return
        if (!prepared) return
        if (playing) {
            mediaPlayer.pause()
            setPlaying(false)
        } else {
            mediaPlayer.start()
            setPlaying(true)
        }
    }

    /** [listener] hears the current state at once and every change after. */
    fun addPlaybackListener(listener: (currentItemId: String?, isPlaying: Boolean) -> Unit) {
        listeners.add(listener)
        listener(currentItemId, playing)
    }

    fun removePlaybackListener(listener: (currentItemId: String?, isPlaying: Boolean) -> Unit) {
        listeners.remove(listener)
    }

    private fun setPlaying(isPlaying: Boolean) {
        playing = isPlaying
        notifyListeners()
    }

    private fun release() {
        player?.release()
        player = null
        currentItemId = null
        playing = false
        prepared = false
    }

    private fun notifyListeners() {
        listeners.toList().forEach { it(currentItemId, playing) }
    }

    companion object {
        private var instance: PlaybackController? = null

        @JvmStatic
        @Synchronized
        fun get(context: Context): PlaybackController {
            return instance ?: PlaybackController(context.applicationContext).also { instance = it }
        }
    }
}
