/*
 * Adds playback controls to a media3 PlayerControlView and hands every playback action to a
 * PlaybackController. Each show call refreshes the fullscreen icon, the previous and next buttons,
 * the auto-next panel and the hide timeout before calling the superclass, then reports visibility
 * through showHideCallback. When playback sits exactly at the end, a next item exists and
 * auto-next was not cancelled, a per-second countdown runs on the main thread and plays the next
 * item when it completes. The click listeners, the countdown and hide share countdownDisposable
 * and autoNextCancelled. hide disposes any running countdown and marks it cancelled, so code that
 * ends a countdown on purpose clears the disposable before calling hide.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerControlView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingHolder
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import formatting.toDuration
import java.util.concurrent.TimeUnit
import observers.EmptyConsumer
import rx.LifecycleBinder
import app.prefs.ViewUtils

class TvPlayerControlView(
    context: Context, attrs: AttributeSet
) : PlayerControlView(context, attrs) {

    /**
     * End of media is detected only by currentPosition being exactly equal to duration, both here
     * and in updatePlayPauseButton.
     */
    interface PlaybackController {
        fun isQueueAvailable(): Boolean
        fun hasPrevious(): Boolean
        fun hasNext(): Boolean
        val currentPosition: Long
        val duration: Long
        fun isFullscreen(): Boolean
        fun getCurrentItem(): FeedItem?
        fun getNextItem(): FeedItem?
        fun enterFullscreen()
        fun exitFullscreen()
        fun playPrevious(method: UsageEvent.PlaybackStartMethodData)
        fun playNext(method: UsageEvent.PlaybackStartMethodData)
        fun togglePlayPause()
    }

    /**
     * Must be assigned before any click or before show runs, since every listener and update here
     * reads it.
     */
    lateinit var mediaPlayerController: PlaybackController
    /**
     * Receives false from hide and true from show, including the hides triggered by the previous,
     * next and auto-next actions.
     */
    var showHideCallback: ((Boolean) -> Unit)? = null

    private val playPauseButton by bindView<ImageView>(R.id.tv_player_control_play_pause)
    private val fullscreenButton by bindView<ImageView>(R.id.tv_player_control_fullscreen)
    private val nextButton by bindView<ImageView>(R.id.tv_player_control_next)
    private val previousButton by bindView<ImageView>(R.id.tv_player_control_previous)
    private val manualNextGroup by bindView<View>(R.id.tv_player_control_manual_next_group)
    private val autoNextVideoTitleView by bindView<TextView>(R.id.tv_player_control_auto_next_video_title)
    private val autoNextVideoPublisher by bindView<TextView>(R.id.tv_player_control_auto_next_video_publisher)
    private val autoNextVideoDuration by bindView<TextView>(R.id.tv_player_control_auto_next_video_duration)
    private val autoNextVideoImageView by bindView<FLMediaView>(R.id.tv_player_control_auto_next_video_image)
    private val autoNextCountDownView by bindView<TextView>(R.id.tv_player_control_auto_next_countdown)
    private val autoNextCancelButton by bindView<View>(R.id.tv_player_control_auto_next_cancel_button)
    private val autoNextGroup by bindView<View>(R.id.tv_player_control_auto_next_group)
    private val autoNextButton by bindView<View>(R.id.tv_player_control_auto_next_button)
    /**
     * Starts at 0, which equals Configuration.ORIENTATION_UNDEFINED, so the first configuration
     * change with a real orientation refreshes the fullscreen button.
     */
    private var lastOrientation: Int = 0

    /**
     * Non-null only while a countdown is running; hide uses its presence to tell an interrupted
     * countdown from a finished one.
     */
    private var countdownDisposable: io.reactivex.rxjava3.disposables.Disposable? = null

    // true once the auto-next countdown has been cancelled
    private var autoNextCancelled: Boolean = false

    init {
        fullscreenButton.setOnClickListener { v ->
            if (mediaPlayerController.isFullscreen()) {
                mediaPlayerController.exitFullscreen()
            } else {
                mediaPlayerController.enterFullscreen()
            }
            // Reads isFullscreen again after the toggle, so the icon follows whatever state the
            // controller now reports.
            updateFullscreenButton()
        }
        playPauseButton.setOnClickListener { mediaPlayerController.togglePlayPause() }
        autoNextCancelButton.setOnClickListener {
            // Stays true until a next/previous play resets it, so later show calls at the end
            // position do not restart the countdown.
            autoNextCancelled = true
            countdownDisposable?.dispose()
            countdownDisposable = null
            setAutoNextVisible(false)
        }
        autoNextButton.setOnClickListener {
            // Cleared before hide so the countdown is not marked cancelled; autoNextCancelled is
            // then reset only if playNext actually ran.
            countdownDisposable?.dispose()
            countdownDisposable = null

            // With no next item, only the countdown stops and the controls hide; autoNextCancelled
            // keeps its earlier value.
            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_manual)
                autoNextCancelled = false
            }
            // countdownDisposable is already null here, so hide does not set autoNextCancelled.
            hide()
        }
    }

    /**
     * The auto-next panel and the manual next group are mutually exclusive: exactly one of them is
     * visible after this call.
     */
    private fun setAutoNextVisible(visible: Boolean) {
        TransitionManager.beginDelayedTransition(this)
        autoNextGroup.visibility = if (visible) View.VISIBLE else View.GONE
        manualNextGroup.visibility = if (visible) View.GONE else View.VISIBLE
    }

    /**
     * The next item's title, publisher, duration and image are filled in whenever hasNext is true,
     * even when no countdown starts. The countdown needs all three conditions below.
     */
    private fun updateAutoNextUi() {
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            val nextItem = mediaPlayerController.getNextItem()
            if (nextItem != null) {
                ViewUtils.setText(autoNextVideoTitleView, nextItem.getStrippedTitle())
                ViewUtils.setText(autoNextVideoPublisher, nextItem.getAuthorSectionLink()?.title)
                ViewUtils.setText(autoNextVideoDuration, nextItem.getDuration().toDuration().toString())
                val context = getContext()
                ImageLoader.create(context).load(nextItem.getAvailableImage())
                    .into(autoNextVideoImageView)
            }
        }
        // Example: at position 120000 and duration 120000, with a next item and no cancellation,
        // the countdown starts; at 119999 the panel is hidden instead.
        if (!autoNextCancelled && hasNext && mediaPlayerController.currentPosition == mediaPlayerController.duration) {
            val countDown = ConfigSettingHolder.getConfigSetting().getPlayerAutoPlayCountDownSeconds()
            autoNextCountDownView.text = context.getString(R.string.up_next_countdown, countDown)
            // Disposing any earlier timer keeps repeated show calls at the end from running two
            // countdowns; the new one restarts from the full count.
            countdownDisposable?.dispose()
            // intervalRange emits ticks 0 through countDown, with the first tick immediately and
            // the rest one second apart. With countDown 5, the label reads 5, 4, 3, 2, 1, 0, and
            // the sequence completes after the tick that shows 0.
            countdownDisposable = LifecycleBinder.bindToView(
                io.reactivex.rxjava3.core.Observable.intervalRange(0, countDown + 1L, 0, 1, TimeUnit.SECONDS)
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()),
                this
            )
                .doOnNext { tick ->
                    autoNextCountDownView.text = context.getString(R.string.up_next_countdown, countDown - tick)
                }
                .doOnComplete {
                    // Reset so the newly started item can run its own countdown when it reaches
                    // its end.
                    autoNextCancelled = false
                    mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_countdown)
                    // Cleared before hide so its override does not treat this finished countdown as
                    // a cancellation.
                    countdownDisposable = null
                    hide()
                }
                .subscribeWith(EmptyConsumer())
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    private fun updateFullscreenButton() {
        val drawableRes = if (mediaPlayerController.isFullscreen()) {
            R.drawable.ic_exit_fullscreen
        } else {
            R.drawable.ic_fullscreen
        }
        fullscreenButton.setImageResource(drawableRes)
        // The button is made visible on every refresh, whatever the orientation.
        fullscreenButton.visibility = VISIBLE
    }

    private fun updatePreviousNextButtons() {
        // Three states: queue with a neighbour (full alpha, listener set), queue without one (0.4
        // alpha, no listener), no queue (alpha 0). Visibility is left unchanged in the last state,
        // so the buttons still take up layout space.
        if (mediaPlayerController.isQueueAvailable()) {
            previousButton.visibility = VISIBLE
            nextButton.visibility = VISIBLE
            // previous logic
            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1f
                // Listeners are rebuilt on every show because hasPrevious and hasNext can change
                // between calls.
                previousButton.setOnClickListener {
                    // Reset so the item being played can start its own countdown at its end.
                    autoNextCancelled = false
                    mediaPlayerController.playPrevious(UsageEvent.PlaybackStartMethodData.manual_previous)
                    hide()
                }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                // setOnClickListener makes a view clickable even when the listener is null, so
                // clickability has to be turned off explicitly afterwards.
                previousButton.setClickable(false)
            }
            // next logic
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1f
                nextButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.manual_next)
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
     * Shows the replay icon at the end of the media, otherwise pause or play depending on [isPlaying].
     */
    fun updatePlayPauseButton(isPlaying: Boolean) {
        val drawableRes = when {
            // The end check comes first, so the replay icon wins even while isPlaying is true.
            mediaPlayerController.duration == mediaPlayerController.currentPosition -> {
                R.drawable.ic_replay_player
            }
            isPlaying -> R.drawable.ic_pause_player
            else -> R.drawable.ic_play_player
        }
        playPauseButton.setImageResource(drawableRes)
    }

    override fun hide() {
        TransitionManager.beginDelayedTransition(this)
        // A countdown still running here was interrupted, either by the user or by a hide from
        // elsewhere. It is recorded as cancelled so later show calls at the end position do not
        // restart it.
        countdownDisposable?.let {
            it.dispose()
            autoNextCancelled = true
            countdownDisposable = null
        }
        super.hide()
        showHideCallback?.invoke(false)
    }

    /**
     * Hides the controls after 3s while more than 3s of media remain; within the last 3s they stay visible.
     */
    fun updateShowTimeout() {
        // Example: duration 60000 and position 58000 leave 2000 ms, which is not more than 3000,
        // so -1 is set; PlayerControlView never auto-hides with a non-positive timeout.
        if (mediaPlayerController.duration - mediaPlayerController.currentPosition > DEFAULT_TIMEOUT * 1_000) {
            setShowTimeoutMs(DEFAULT_TIMEOUT * 1_000)
        } else {
            setShowTimeoutMs(-1)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // only react to orientation changes relative to the last seen orientation
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenButton()
            lastOrientation = newConfig.orientation
        }
    }

    override fun show() {
        // Starting the transition before the updates animates the visibility and alpha changes
        // they make.
        TransitionManager.beginDelayedTransition(this)
        updateFullscreenButton()
        updatePreviousNextButtons()
        updateAutoNextUi()
        // Set before super.show so the timeout reflects the current position when it runs.
        updateShowTimeout()
        super.show()
        // Called with true after super.show, matching the false sent after super.hide.
        showHideCallback?.invoke(true)
    }

    companion object {
        // auto-hide delay of the controls, in seconds
        private const val DEFAULT_TIMEOUT = 3
    }
}
