package flipboard.gui

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.VideoView
import io.reactivex.rxjava3.core.Observable
import reactive.EventBus

/**
 * A video inside a page that can be flipped: it plays only while its page is active and, when
 * set to, starts by itself once prepared. It reports its state changes, how often a looping
 * video went round and how long it was watched.
 */
open class FLFlippableVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class VideoState {
        Idle,
        Preparing,
        Prepared,
        Buffering,
        Buffered,
        Playing,
        Paused,
        Stopped,
        Error
    }

    /** The states under the names the feed rows use. */
    object PlayerState {
        val Idle = VideoState.Idle
        val Preparing = VideoState.Preparing
        val Prepared = VideoState.Prepared
        val Buffering = VideoState.Buffering
        val Buffered = VideoState.Buffered
        val Playing = VideoState.Playing
        val Paused = VideoState.Paused
        val Stopped = VideoState.Stopped
        val Error = VideoState.Error
    }

    open class VideoStateChange(val state: VideoState)

    class VideoStateEvent(state: VideoState) : VideoStateChange(state)

    private val videoView = VideoView(context)
    private val stateBus = EventBus<VideoStateEvent>()
    private var mediaPlayer: MediaPlayer? = null
    private var videoUrl: String? = null
    private var autoPlay = false
    private var pageActive = false
    private var looping = false
    private var withoutSound = true
    private var prepared = false
    private var playWhenPrepared = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var playStartedAt = 0L
    private var watchedMillis = 0L
    private var durationCallback: ((Int) -> Unit)? = null

    /** How many times a looping video went round since the last [resetLoopCount]. */
    var loopCount: Long = 0
        private set

    /** Milliseconds the video was played. */
    val totalWatchedTime: Long
        get() = watchedMillis + if (playStartedAt != 0L) SystemClock.elapsedRealtime() - playStartedAt else 0L

    @get:JvmName("videoStateObservable")
    val videoStateObservable: Observable<VideoStateEvent>
        get() = stateBus.events()

    fun getVideoStateObservable(): Observable<VideoStateEvent> = videoStateObservable

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        videoView.setOnPreparedListener { player ->
            mediaPlayer = player
            prepared = true
            player.isLooping = false
            val volume = if (withoutSound) 0f else 1f
            player.setVolume(volume, volume)
            player.setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> post(VideoState.Buffering)
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> post(VideoState.Buffered)
                }
                false
            }
            post(VideoState.Prepared)
            if (playWhenPrepared || autoPlay && pageActive) {
                play()
            }
        }
        videoView.setOnCompletionListener {
            if (looping) {
                loopCount++
                videoView.seekTo(0)
                videoView.start()
            } else {
                stopWatching()
                durationCallback?.invoke(100)
                post(VideoState.Stopped)
            }
        }
        videoView.setOnErrorListener { _, _, _ ->
            stopWatching()
            post(VideoState.Error)
            true
        }
    }

    private fun post(state: VideoState) = stateBus.post(VideoStateEvent(state))

    fun setVideoUrl(url: String?) {
        if (url == videoUrl) {
            return
        }
        videoUrl = url
        prepared = false
        mediaPlayer = null
        stopWatching()
        if (url != null) {
            post(VideoState.Preparing)
            videoView.setVideoURI(Uri.parse(url))
        } else {
            videoView.stopPlayback()
            post(VideoState.Idle)
        }
    }

    /** Loads the video; it starts once loaded when [startWhenReady] is set. */
    fun prepare(startWhenReady: Boolean) {
        playWhenPrepared = startWhenReady
        val url = videoUrl
        if (!prepared && url != null) {
            post(VideoState.Preparing)
            videoView.setVideoURI(Uri.parse(url))
        }
    }

    /** While the video plays, [callback] hears how far it got, in percent of its length. */
    fun setDurationCallback(callback: (duration: Int) -> Unit) {
        durationCallback = callback
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        if (autoPlay && pageActive && prepared) {
            play()
        }
    }

    fun setPageActive(active: Boolean) {
        pageActive = active
        if (!active) {
            pause()
        } else if (autoPlay && prepared) {
            play()
        }
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    /** Autoplayed videos start muted unless this is turned off. */
    fun setAutoplayWithoutSound(withoutSound: Boolean) {
        this.withoutSound = withoutSound
        val volume = if (withoutSound) 0f else 1f
        mediaPlayer?.setVolume(volume, volume)
    }

    fun resetLoopCount() {
        loopCount = 0
    }

    fun play() {
        if (!prepared) {
            prepare(true)
            return
        }
        if (!videoView.isPlaying) {
            videoView.start()
            playStartedAt = SystemClock.elapsedRealtime()
            post(VideoState.Playing)
            post(progressReport)
        }
    }

    private val progressReport: Runnable = object : Runnable {
        override fun run() {
            val length = videoView.duration
            if (videoView.isPlaying && length > 0) {
                durationCallback?.invoke((videoView.currentPosition * 100L / length).toInt())
                postDelayed(this, 250)
            }
        }
    }

    fun pause() {
        playWhenPrepared = false
        if (videoView.isPlaying) {
            videoView.pause()
            stopWatching()
            post(VideoState.Paused)
        }
    }

    fun startPlayback() = play()

    fun stopPlayback() {
        playWhenPrepared = false
        stopWatching()
        videoView.stopPlayback()
        prepared = false
        mediaPlayer = null
        post(VideoState.Stopped)
    }

    private fun stopWatching() {
        if (playStartedAt != 0L) {
            watchedMillis += SystemClock.elapsedRealtime() - playStartedAt
            playStartedAt = 0L
        }
    }

    /** The video's own size; the view keeps its aspect ratio at the width it is given. */
    fun setVideoDimensions(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (videoWidth > 0 && videoHeight > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = width * videoHeight / videoWidth
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
