package audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import app.feed.AudioItem
import flipboard.model.FeedItem
import flipboard.service.Section
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the audio items of feeds, one at a time. Playing another item stops the current one;
 * listeners hear the id of the item that is current and whether it is playing.
 */
class AudioPlayer private constructor(context: Context) {
    private val appContext = context.applicationContext ?: context
    private var player: MediaPlayer? = null
    private var currentItemId: String? = null
    private var prepared = false
    private val listeners = CopyOnWriteArrayList<(String?, Boolean) -> Unit>()

    /** The section the current item was started from. */
    var playingSection: Section? = null
        private set

    var isPlaying = false
        private set

    fun isPlaying(item: AudioItem<*>): Boolean = isPlaying && item.id == currentItemId

    /** Plays [item]; a paused current item resumes where it stopped. */
    fun play(item: AudioItem<FeedItem>, section: Section) {
        val current = player
        if (current != null && item.id == currentItemId) {
            if (!prepared) return
            current.start()
            setPlaying(true)
            return
        }
        release()
        currentItemId = item.id
        playingSection = section
        player = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            setOnPreparedListener {
                prepared = true
                it.start()
                setPlaying(true)
            }
            setOnCompletionListener { setPlaying(false) }
            setOnErrorListener { _, _, _ ->
                release()
                true
            }
            setDataSource(appContext, android.net.Uri.parse(item.mediaUrl))
            prepareAsync()
        }
    }

    fun pause() {
        player?.takeIf { isPlaying }?.pause()
        setPlaying(false)
    }

    fun addPlaybackStateListener(listener: (String?, Boolean) -> Unit) {
        listeners.add(listener)
    }

    fun removePlaybackStateListener(listener: (String?, Boolean) -> Unit) {
        listeners.remove(listener)
    }

    private fun release() {
        player?.release()
        player = null
        prepared = false
        currentItemId = null
        playingSection = null
        setPlaying(false)
    }

    private fun setPlaying(playing: Boolean) {
        isPlaying = playing
        listeners.forEach { it(currentItemId, playing) }
    }

    companion object {
        @Volatile
        private var instance: AudioPlayer? = null

        @JvmStatic
        fun getInstance(context: Context): AudioPlayer =
            instance ?: synchronized(this) { instance ?: AudioPlayer(context).also { instance = it } }
    }
}
