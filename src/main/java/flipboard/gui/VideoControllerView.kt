/*
 * Overlay of playback controls that reads and drives a PlaybackController, treating positions and
 * durations as milliseconds. After construction a caller runs setupListeners to wire the buttons
 * and seek bar, and show and hide then fade the overlay in and out. While the overlay is shown, a
 * 100 ms timer refreshes the seek bar and play time, and a drag pauses that timer and seeks the
 * controller. When playback sits exactly at the end and a next item exists, an up-next panel
 * counts down and then advances, unless autoNextCancelled has been set by the cancel button or by
 * hide.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.util.ImageLoader
import formatting.toDuration

import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit

import flipboard.service.ConfigSettingHolder

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable

class VideoControllerView(
        context: Context,
        val mediaPlayerController: PlaybackController
) : ConstraintLayout(context) {

    private val playTimeView: TextView by bindView(R.id.media_controller_playtime)
    private val seekBar: SeekBar by bindView(R.id.media_controller_seek_bar)
    private val playButton: ImageView by bindView(R.id.media_controller_play)
    private val durationView: TextView by bindView(R.id.media_controller_duration)
    private val fullscreenButton: ImageView by bindView(R.id.media_controller_fullscreen)
    private val nextButton: ImageView by bindView(R.id.media_controller_next)
    private val previousButton: ImageView by bindView(R.id.media_controller_previous)
    private val manualNextGroup: View by bindView(R.id.media_controller_manual_next_group)
    private val autoNextVideoTitleView: TextView by bindView(R.id.media_controller_auto_next_video_title)
    private val autoNextVideoPublisher: TextView by bindView(R.id.media_controller_auto_next_video_publisher)
    private val autoNextVideoDuration: TextView by bindView(R.id.media_controller_auto_next_video_duration)
    private val autoNextVideoImageView: FLMediaView by bindView(R.id.media_controller_auto_next_video_image)
    private val autoNextCountDownView: TextView by bindView(R.id.media_controller_auto_next_countdown)
    private val autoNextCancelButton: View by bindView(R.id.media_controller_auto_next_cancel_button)
    private val autoNextGroup: View by bindView(R.id.media_controller_auto_next_group)
    private val autoNextButton: View by bindView(R.id.media_controller_auto_next_button)
    /**
     * Handle for the seek bar refresh timer; it is null when no timer runs, and startProgressTimer
     * disposes any old handle so at most one timer runs.
     */
    private var progressDisposable: io.reactivex.rxjava3.disposables.Disposable? = null
    /**
     * Handle for the up-next countdown; hide treats a non-null value as a countdown in progress
     * and cancels it.
     */
    private var countdownDisposable: io.reactivex.rxjava3.disposables.Disposable? = null
    /**
     * Last seen configuration orientation, starting at 0, so the first real orientation value
     * counts as a change.
     */
    private var orientation: Int = 0
    /**
     * Blocks the countdown in showAutoNext; the cancel button and hide during a countdown set it,
     * and moving to another item clears it.
     */
    private var autoNextCancelled: Boolean = false

    /**
     * Player side of the controller; formatTime reads positions and durations as milliseconds, and
     * bufferPercentage runs from 0 to 100.
     */
    interface PlaybackController {
        fun start()
        fun pause()
        fun getDuration(): Int
        fun getCurrentPosition(): Int
        fun seekTo(pos: Int)
        val isPlaying: Boolean
        val bufferPercentage: Int
        val isFullscreen: Boolean
        fun enterFullscreen()
        fun exitFullscreen()
        fun hasNext(): Boolean
        fun hasPrevious(): Boolean
        fun next()
        fun previous()
        val isNavigationEnabled: Boolean
        fun prepareSeek()
        val currentItem: FeedItem?
    }

    /**
     * Held in a field so that show can remove a pending auto-hide with removeCallbacks before
     * posting a new one.
     */
    private val hideRunnable = Runnable { hide() }

    /**
     * Stops or starts the refresh timer together with the player, then swaps the icon to match the
     * new playing state.
     */
    private fun togglePlayback() {
        if (mediaPlayerController.isPlaying) {
            stopProgressTimer()
            mediaPlayerController.pause()
        } else {
            startProgressTimer()
            mediaPlayerController.start()
        }
        updatePlayIcon()
    }

    /**
     * Call this once after construction; it reads seekBarListener, which is set up while the view
     * is built. The seek bar gets 1000 steps, so each step is a thousandth of the duration.
     */
    fun setupListeners() {
        playButton.setOnClickListener {
            togglePlayback()
            show()
        }

        seekBar.setOnSeekBarChangeListener(seekBarListener)
        seekBar.max = 1000
        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isFullscreen) {
                mediaPlayerController.exitFullscreen()
            } else {
                mediaPlayerController.enterFullscreen()
            }
            updateFullscreenIcon()
        }
        // Besides stopping this countdown, the flag keeps later show calls from restarting it
        // until the user moves to another item.
        autoNextCancelButton.setOnClickListener {
            autoNextCancelled = true
            countdownDisposable?.dispose()
            countdownDisposable = null
            setAutoNextVisible(false)
        }
        // next runs only when hasNext allows it, but hide runs either way.
        autoNextButton.setOnClickListener {
            countdownDisposable?.dispose()
            countdownDisposable = null
            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.next()
                autoNextCancelled = false
            }
            hide()
        }
    }

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        private var lastProgress: Int = 0

        // Only user drags seek; progress that updateProgress sets arrives with fromuser false, so
        // the timer never feeds back into seekTo. With duration 120000 and progress 250 of 1000,
        // this seeks to 30000.
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromuser: Boolean) {
            if (!fromuser) {
                return
            }
            // use long to avoid overflow
            val duration = mediaPlayerController.getDuration().toLong()
            mediaPlayerController.seekTo((duration * progress / seekBar.max).toInt())
        }

        // Remembers where the drag began and stops the timer so that it doesn't move the thumb
        // under the finger.
        override fun onStartTrackingTouch(bar: SeekBar) {
            lastProgress = seekBar.progress
            stopProgressTimer()
        }

        // A drag that ends left of its start calls prepareSeek before the overlay refreshes and
        // the timer restarts.
        override fun onStopTrackingTouch(bar: SeekBar) {
            if (seekBar.progress < lastProgress) {
                mediaPlayerController.prepareSeek()
            }
            lastProgress = seekBar.progress
            updateProgress()
            updatePlayIcon()
            startProgressTimer()
        }
    }

    /**
     * Does nothing while paused. With position 30000 and duration 120000 the thumb goes to 250 of
     * 1000, but if bufferPercentage is below the played share (25 here), the whole update is
     * skipped and the thumb stays put.
     */
    private fun updateProgress() {
        if (mediaPlayerController.isPlaying) {
            val position = mediaPlayerController.getCurrentPosition()
            val duration = mediaPlayerController.getDuration()
            if (duration > 0 && mediaPlayerController.bufferPercentage < 100 * position / duration) {
                return
            }
            if (duration > 0) {
                // use long to avoid overflow
                val pos = seekBar.max.toLong() * position / duration
                seekBar.progress = pos.toInt()
            }
            // Buffered share on the same 1000-step scale, so 40 percent buffered gives 400.
            seekBar.secondaryProgress = mediaPlayerController.bufferPercentage * seekBar.max / 100
            playTimeView.text = formatTime(position)
        }
    }

    /**
     * Ticks every 100 ms on the main thread; onBackpressureDrop discards ticks that arrive while
     * the main thread is still behind.
     */
    private fun startProgressTimer() {
        progressDisposable?.dispose()
        progressDisposable = Flowable.interval(100, TimeUnit.MILLISECONDS).onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateProgress() }
    }

    private fun stopProgressTimer() {
        progressDisposable?.let {
            it.dispose()
            progressDisposable = null
        }
    }

    /**
     * Refreshes every part of the overlay from the controller before fading in.
     */
    fun show() {
        durationView.text = formatTime(mediaPlayerController.getDuration())
        updatePlayIcon()
        updateNavButtons()
        showAutoNext()
        startProgressTimer()
        animate().alpha(1f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    // visibility becomes VISIBLE only when the fade finishes, so isVisible, and
                    // with it hide, reports false during the fade-in.
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = View.VISIBLE
                    }
                })
        removeCallbacks(hideRunnable)
        // Auto-hide after 3 s is scheduled only when more than 3 s of media remain, so near the
        // end the overlay stays up for the replay icon and the up-next panel.
        if ((mediaPlayerController.getDuration() - mediaPlayerController.getCurrentPosition()) > 3000) {
            postDelayed(hideRunnable, 3000)
        }
    }

    /**
     * Hours appear only when nonzero: 3725000 ms gives hours 1, minutes 62 % 60 = 2 and seconds
     * 3725 % 60 = 5, so "1:02:05", while 95000 ms gives "01:35".
     */
    private fun formatTime(timeMs: Int): String {
        val totalSeconds = timeMs / 1000L
        val seconds = totalSeconds % 60L
        val minutes = timeMs / 60000L % 60L
        val hours = timeMs / 3600000L
        return if (hours > 0) {
            Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d", minutes, seconds).toString()
        }
    }

    /**
     * The up-next panel and the manual navigation group swap places, so exactly one of them is
     * visible.
     */
    private fun setAutoNextVisible(visible: Boolean) {
        autoNextGroup.visibility = if (visible) View.VISIBLE else View.GONE
        manualNextGroup.visibility = if (visible) View.GONE else View.VISIBLE
    }

    private fun showAutoNext() {
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            // The panel's title, publisher, duration and image all come from currentItem.
            mediaPlayerController.currentItem?.let { item ->
                app.prefs.ViewUtils.setText(autoNextVideoTitleView, item.strippedTitle)
                app.prefs.ViewUtils.setText(autoNextVideoPublisher, item.authorSectionLink?.title)
                app.prefs.ViewUtils.setText(autoNextVideoDuration, item.getDuration().toDuration().toString())
                ImageLoader.with(context).load(item.availableImage).into(autoNextVideoImageView)
            }
        }
        // The countdown starts only when the position equals the duration exactly, a next item
        // exists and the user hasn't cancelled.
        if (!autoNextCancelled && hasNext && mediaPlayerController.getCurrentPosition() == mediaPlayerController.getDuration()) {
            // count down once per second, then move on to the next video
            val countdown: Long = ConfigSettingHolder.getConfigSetting().playerAutoPlayCountDownSeconds.toLong()
            autoNextCountDownView.text = context.getString(R.string.up_next_countdown, countdown)
            countdownDisposable?.dispose()
            // intervalRange emits 0 through countdown, the first at once and the rest a second
            // apart, so with countdown 5 the text reads 5 down to 0 and completes after 5 s. An
            // earlier countdown is disposed first so that two never run.
            countdownDisposable = rx.LifecycleBinder.bindToView(Observable.intervalRange(0L, countdown + 1, 0L, 1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread()), this)
                    .doOnNext { passed ->
                        autoNextCountDownView.text = context.getString(R.string.up_next_countdown, countdown - passed)
                    }
                    .doOnComplete {
                        autoNextCancelled = false
                        mediaPlayerController.next()
                        // The handle is cleared before hide runs, so hide sees no countdown and
                        // doesn't mark auto-next as cancelled.
                        countdownDisposable = null
                        hide()
                    }
                    .subscribeWith(observers.EmptyConsumer<Long>())
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    private fun updateFullscreenIcon() {
        val icon = if (mediaPlayerController.isFullscreen) R.drawable.ic_exit_fullscreen else R.drawable.ic_fullscreen
        fullscreenButton.setImageResource(icon)
    }

    /**
     * With navigation off, both buttons become fully transparent and unclickable but stay in the
     * layout; a direction that isn't available is dimmed to 0.4. Clearing the listener alone
     * leaves clickable on, hence the separate setClickable(false), while setting a new listener
     * turns it back on.
     */
    private fun updateNavButtons() {
        if (mediaPlayerController.isNavigationEnabled) {
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE

            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1f
                previousButton.setOnClickListener {
                    // Switching items resets the cancel flag so the new item can auto-advance
                    // again.
                    autoNextCancelled = false
                    mediaPlayerController.previous()
                    hide()
                }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                previousButton.setClickable(false)
            }

            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1f
                nextButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.next()
                    hide()
                }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.setClickable(false)
            }
        } else {
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.setClickable(false)

            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.setClickable(false)
        }
    }

    /**
     * Shows pause while playing, replay when stopped exactly at the end, and play otherwise.
     */
    fun updatePlayIcon() {
        var icon = R.drawable.ic_play_player
        if (mediaPlayerController.isPlaying) {
            icon = R.drawable.ic_pause_player
        } else if (mediaPlayerController.getCurrentPosition() == mediaPlayerController.getDuration()) {
            icon = R.drawable.ic_replay_player
        }
        playButton.setImageResource(icon)
    }

    val isVisible: Boolean
        get() = visibility == View.VISIBLE

    /**
     * Of all the controls, only the fullscreen icon is refreshed here, and only when the
     * orientation value actually differs.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (orientation != newConfig.orientation) {
            updateFullscreenIcon()
            orientation = newConfig.orientation
        }
    }

    /**
     * Hiding mid-countdown disposes it and sets autoNextCancelled, so a later show won't restart
     * the countdown for this item. The fade runs only if the overlay is fully visible.
     */
    fun hide() {
        countdownDisposable?.let {
            it.dispose()
            autoNextCancelled = true
            countdownDisposable = null
        }
        if (this.isVisible) {
            // An IllegalArgumentException from stopping the timer or starting the fade is logged
            // and otherwise ignored.
            try {
                stopProgressTimer()
                animate().alpha(0f)
                        .setInterpolator(DecelerateInterpolator())
                        .setDuration(300)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                visibility = View.INVISIBLE
                            }
                        })
            } catch (e: IllegalArgumentException) {
                Log.w("video", "already removed")
            }

        }
    }

    /**
     * Stops the refresh timer so that it doesn't keep ticking after the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        stopProgressTimer()
        super.onDetachedFromWindow()
    }

    init {

        // Inflates the layout into this view; the overlay starts GONE, so it stays hidden until
        // show is called.
        LayoutInflater.from(context).inflate(R.layout.media_controller, this)
        setBackgroundResource(R.color.translucent_black_66)
        visibility = View.GONE
    }

    companion object
}
