/*
 * Plays one bound video inline on ExoPlayer, with an optional IMA preroll ad, and drives a play
 * icon, a loading view and caller callbacks. Callers bind a URL and callbacks, may set an ad tag,
 * then call start. Start builds the player once per session and prepares an HLS or progressive
 * source, wrapped in an ads source when an ad tag is set. Playback then seeks to the saved resume
 * position and polls progress every 400 ms. Pausing saves the position and stops polling; stop
 * also reports the session totals and releases the player, and clear resets what bind stored. Play
 * time counts only intervals where content plays outside ad breaks.
 */
package flipboard.gui

import androidx.media3.exoplayer.ima.ImaAdsLoader
import ads2.VideoSourceResolver
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.util.Pair
import android.view.View
import androidx.core.view.isVisible
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.core.R
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImaAdsHelper
import flipboard.util.Logger
import java.util.concurrent.TimeUnit

/**
 * When shouldMute is true the volume is set to zero and audio focus is never requested. When
 * playerControlView is present, reaching the end does not auto-pause.
 */
class PrerollVideoPlayer(
    private val playerView: PlayerView,
    private val loadingView: View,
    private val playIcon: View? = null,
    private val shouldMute: Boolean = true,
    private val playerControlView: PlayerControlView? = null
) {

    private val logger = Logger.create("video")

    /**
     * Null until initializePlayer builds it, and null again after releasePlayer.
     */
    private var player: ExoPlayer? = null
    private var videoUri: Uri? = null
    private var mimeType: String? = null
    private var callbacks: PrerollCallbacks? = null

    /**
     * True from start until stop; it decides whether start must build a player and whether stop
     * reports a session end.
     */
    private var sessionActive = false
    /**
     * Makes startPlayback and pausePlayback no-ops when repeated.
     */
    private var playing = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var progressSubscription: io.reactivex.rxjava3.disposables.Disposable? = null
    /**
     * Latches true on the first STARTED ad event and stays true until clear.
     */
    private var adStarted = false
    /**
     * True between CONTENT_PAUSE_REQUESTED and CONTENT_RESUME_REQUESTED; while set, progress
     * polling is skipped and content time is not counted.
     */
    private var adPlaying = false
    private var adTagUri: Uri? = null
    var prerollReason: UsageEvent.PrerollReason? = null
    private var adsLoader: ImaAdsLoader? = null

    /**
     * Stays TIME_UNSET until updateResumePosition runs; startPlayback seeks to it.
     */
    var resumePosition = C.TIME_UNSET
        private set
    /**
     * A zero playStartTime means no play interval is open; totalPlayTime holds the closed
     * intervals in milliseconds.
     */
    private var playStartTime = 0L
    private var totalPlayTime = 0L
    private var viewCount = 0

    private val adEventListener = AdEvent.AdEventListener { it ->
        if (!adStarted) {
            adStarted = it.type == AdEvent.AdEventType.STARTED
        }
        if (it.type == AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
            adPlaying = true
            // Closes the open content interval when an ad takes over, for example started at 10000
            // and paused for the ad at 13500 adds 3500.
            if (playStartTime != 0L) {
                totalPlayTime += SystemClock.elapsedRealtime() - playStartTime
            }
            playStartTime = 0L
        } else if (it.type == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
            adPlaying = false
            playStartTime = SystemClock.elapsedRealtime()
        }
        callbacks?.onAdEvent(it, adPlaying)
    }

    /**
     * Only records the preroll reason and logs; it does not alter playback here.
     */
    private val adErrorListener = AdErrorEvent.AdErrorListener { it ->
        prerollReason = UsageEvent.PrerollReason.ad_load_error
        logger.d { "[${hashCode()}] IMA ad error event: ${it.error}" }
    }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                // During an ad no content interval is opened, since the ad listener reopens it on
                // CONTENT_RESUME_REQUESTED.
                if (!adPlaying) {
                    // Counts a view only when play begins within the first 500 ms, so resuming at
                    // 12000 ms adds none.
                    if (currentPosition <= 500L) {
                        viewCount += 1
                    }
                    playStartTime = SystemClock.elapsedRealtime()
                }
            } else {
                // Guarding on zero prevents adding a stale or ad-closed interval twice.
                if (playStartTime != 0L) {
                    totalPlayTime += SystemClock.elapsedRealtime() - playStartTime
                }
                playStartTime = 0L
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> { loadingView.isVisible = true }
                Player.STATE_READY -> { loadingView.isVisible = false }
                // Reports 100 percent at the end. With a play icon, the player itself is not
                // paused, because pausePlayback gets false.
                Player.STATE_ENDED -> {
                    logger.d { "[${this@PrerollVideoPlayer.hashCode()}] playback ended" }
                    callbacks?.onProgress(100F, duration)
                    if (playerControlView == null) {
                        pausePlayback(playIcon == null)
                    }
                }
            }
            player?.run {
                // Checked on every playback state change, so onBufferingComplete can fire more
                // than once per load.
                if (bufferedPercentage == 100 ) {
                    logger.d { "[${this@PrerollVideoPlayer.hashCode()}] buffering complete" }
                    callbacks?.onBufferingComplete()
                }
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoWidth = videoSize.width
            videoHeight = videoSize.height
        }

        override fun onEvents(player: Player, events: Player.Events) {
            if (events.containsAny(Player.EVENT_PLAY_WHEN_READY_CHANGED, Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAYBACK_SUPPRESSION_REASON_CHANGED)) {
                // Passes the inverse of Media3's play-button rule, so callers see play intent
                // rather than the raw isPlaying flag.
                callbacks?.onPlayingChanged(!androidx.media3.common.util.Util.shouldShowPlayButton(player))
            }
        }
    }

    val hasAdStarted get() = adStarted

    val videoAspectRatio: Float get() {
        // For example, 1920 by 1080 gives about 1.78; unknown sizes give 0.
        return if (videoWidth > 0 && videoHeight > 0) {
            videoWidth * 1F / videoHeight
        } else 0F
    }

    /**
     * Both this and duration give TIME_UNSET when no player exists.
     */
    val currentPosition get() = player?.currentPosition ?: C.TIME_UNSET

    val duration get() = player?.duration ?: C.TIME_UNSET

    /**
     * onAdEvent has an empty default, so implementers may skip it.
     */
    interface PrerollCallbacks {
        fun onPlayingChanged(isPlaying: Boolean)
        fun onAdEvent(event: AdEvent, isPlayingAd: Boolean) {}
        fun onProgress(progress: Float, videoDurationMillis: Long)
        fun onBufferingComplete()
        fun onSessionEnd(totalPlayTimeMillis: Long, totalViewCount: Int)
    }

    fun setAdTagUri(uri: Uri?) {
        this.adTagUri = uri
    }

    // Positions too close to the end (or with an unknown duration) restart from the beginning
    fun updateResumePosition(position: Long) {
        val duration = player?.duration ?: C.TIME_UNSET
        // With a duration of 30000, a position of 29700 leaves 300, under 500, so playback resumes
        // from 0, while 12000 is kept.
        this.resumePosition = if (duration == C.TIME_UNSET || duration - position < 500L) { 0L } else { position }
    }

    private fun initializePlayer() {
        logger.d { "[${hashCode()}] initialize player" }
        // The media source is built only when a player is created, so videoUri is read here once
        // per session.
        if (player == null) {
            player = ExoPlayer.Builder(playerView.context).build().also { exoPlayer ->
                exoPlayer.addListener(playerListener)
                playerView.player = exoPlayer
                playerControlView?.player = exoPlayer
                if (shouldMute) {
                    exoPlayer.volume = 0f
                }
            }
            prepareMediaSource()
        }
    }

    private fun prepareMediaSource() {
        // With no player or no videoUri nothing is set and prepare is not called.
        val player = player ?: return
        player.run {
            videoUri?.let { videoUri ->
                logger.d { "[${this@PrerollVideoPlayer.hashCode()}] preparing media source: video URI = $videoUri, ad tag URI = $adTagUri" }
                val context = playerView.context
                val dataSourceFactory = DefaultHttpDataSource.Factory()
                dataSourceFactory.setUserAgent(androidx.media3.common.util.Util.getUserAgent(context, context.getString(R.string.flipboard_app_title)))

                // A null host evaluates to false through the == true comparison.
                val isCustomVideoUri = videoUri.host?.let { host ->
                    host.equals("ms.videohost.example", ignoreCase = true) ||
                        host.endsWith(".ms.videohost.example", ignoreCase = true)
                } == true
                if (isCustomVideoUri) {
                    // A cached set is joined with "; " into one Cookie header sent on every
                    // request from this factory, ad media included.
                    VideoSourceResolver.getCachedFtvSet()?.let {
                        dataSourceFactory.setDefaultRequestProperties(mapOf("Cookie" to it.joinToString("; ")))
                    }
                }

                // HLS is chosen when the path contains m3u8 or the MIME type matches, ignoring
                // case, so ".../index.m3u8" goes to HLS; everything else is progressive.
                val mediaSource = if (videoUri.path?.contains("m3u8") == true || MimeTypes.APPLICATION_M3U8.equals(mimeType, true)) {
                    val mediaItem = MediaItem.Builder().setUri(videoUri).setMimeType(MimeTypes.APPLICATION_M3U8).build()
                    HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
                } else {
                    val mediaItem = MediaItem.Builder().setUri(videoUri).build()
                    ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
                }

                // The loader must be attached to the player before the ads source uses it. It is
                // stored so releasePlayer can detach and free it.
                adTagUri?.let { adTagUri ->
                    ImaAdsHelper.createAdsLoader(context, adEventListener, adErrorListener).also { adsLoader ->
                        adsLoader.setPlayer(player)
                        setMediaSource(AdsMediaSource(
                            mediaSource,
                            DataSpec(adTagUri),
                            Pair.create(videoUri, adTagUri),
                            ProgressiveMediaSource.Factory(dataSourceFactory),
                            adsLoader,
                            playerView
                        ))
                        this@PrerollVideoPlayer.adsLoader = adsLoader
                    }
                } ?: setMediaSource(mediaSource)
                // Loading starts here, but audio and video only advance after play in
                // startPlayback.
                prepare()
            }
        }
    }

    private fun releasePlayer() {
        logger.d { "[${hashCode()}] release player" }
        // The view and loader drop their references to the player before the loader and then the
        // player are released.
        playerView.player = null
        adsLoader?.setPlayer(null)
        adsLoader?.release()
        adsLoader = null
        player?.release()
        player = null
    }

    private fun startPlayback(animateFadePlayButton: Boolean = false) {
        if (!playing) {
            playing = true
            playIcon?.let { playIcon ->
                if (animateFadePlayButton) {
                    playIcon.animate().alpha(0F).withEndAction {
                        this.playIcon?.isVisible = false
                        this.playIcon?.alpha = 1F
                    }
                } else {
                    playIcon.isVisible = false
                }
            }
            logger.d { "[${hashCode()}] start video at: $resumePosition" }
            player?.apply {
                seekTo(resumePosition)
                play()
            }
            // Ticks reach the main thread, and ones that back up are dropped. For example, 15000
            // of 60000 ms gives 25. An unknown, negative duration fails the > 0 check, and
            // out-of-range values are skipped.
            progressSubscription = io.reactivex.rxjava3.core.Flowable.interval(400L, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe { tick ->
                if (!adPlaying) {
                    val videoDuration = player?.duration ?: C.TIME_UNSET
                    player?.run {
                        if (videoDuration > 0) {
                            val progress = currentPosition * 100F / videoDuration
                            if (progress in 0F..100F) {
                                callbacks?.onProgress(progress, videoDuration)
                            }
                        }
                    }
                }
            }
            // The focus listener ignores changes; it is kept only so pausePlayback can abandon the
            // same request.
            if (!shouldMute) {
                playerView.context?.let { context ->
                    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                }?.let { audioManager ->
                    audioFocusListener = AudioManager.OnAudioFocusChangeListener {
                        // no-op
                    }.also { audioFocusListener ->
                        audioManager.requestAudioFocus(
                            audioFocusListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN
                        )
                    }
                }
            }
        }
    }

    /**
     * Same as stop: pauses, reports the session if active, and releases the player.
     */
    fun disposePlayer() {
        stop()
    }

    fun pausePlayback(setPlayWhenReady: Boolean = true) {
        if (playing) {
            playing = false
            playIcon?.isVisible = true
            // Reads the position before pausing so the resume point matches where play stopped.
            updateResumePosition(currentPosition)
            logger.d { "[${hashCode()}] pause video, current playback position: $resumePosition" }
            if (setPlayWhenReady) {
                player?.pause()
            }
            progressSubscription?.dispose()
            progressSubscription = null
            if (!shouldMute) {
                (playerView.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.run {
                    audioFocusListener?.let { audioFocusListener ->
                        abandonAudioFocus(audioFocusListener)
                    }
                }
            }
        }
    }

    /** Pauses inline playback, which shows the play icon and keeps the resume position. */
    fun setPlayIconShown() = pausePlayback()

    fun start() {
        // Only the first start of a session builds and prepares the player; later starts resume
        // the existing one.
        if (!sessionActive) { initializePlayer() }
        startPlayback()
        sessionActive = true
    }

    fun stop() {
        pausePlayback()
        // Only totalPlayTime is reset here; viewCount keeps growing until clear.
        if (sessionActive) {
            logger.d { "[${hashCode()}] session end, total play time: $totalPlayTime ms" }
            callbacks?.onSessionEnd(totalPlayTime, viewCount)
            totalPlayTime = 0L
            releasePlayer()
        }
        sessionActive = false
    }

    /**
     * Only stores the source and callbacks and shows the views; nothing loads until start.
     */
    fun bind(videoUrl: String, mimeType: String?, callbacks: PrerollCallbacks) {
        logger.d { "[${hashCode()}] bind: $videoUrl" }
        playerView.isVisible = true
        playIcon?.isVisible = true
        videoUri = Uri.parse(videoUrl)
        this.mimeType = mimeType
        this.callbacks = callbacks
    }

    /**
     * Resets bound state and counters, but the player is released only by stop.
     */
    fun clear() {
        logger.d { "[${hashCode()}] clear" }
        playerView.isVisible = false
        playIcon?.isVisible = false
        loadingView.isVisible = false
        videoUri = null
        mimeType = null
        adTagUri = null
        prerollReason = null
        callbacks = null
        playStartTime = 0L
        totalPlayTime = 0L
        viewCount = 0
        updateResumePosition(C.TIME_UNSET)
        adStarted = false
    }

    init {
        playIcon?.isVisible = false
        loadingView.isVisible = false
        // A tap calls startPlayback directly, which plays only if a player already exists.
        playIcon?.setOnClickListener {
            startPlayback(true)
        }
    }
}
