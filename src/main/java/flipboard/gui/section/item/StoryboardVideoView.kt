/*
 * A carousel page that plays a looping video for one feed item, can lay an overlay tile over it,
 * and reports loop and watch-time ad metrics. bind resets the per-item state, sets up the player
 * and subscribes once to the player's state events. Those events drive the progress bar and play
 * button. setCarouselPageActive either plays and pauses automatically or, when
 * VideoSourceResolver.isFtvAllowed() is false, shows the play button so the user starts playback.
 * Pausing and onTimeSpent both flush metrics through reportVideoMetrics, and bind must run before
 * any of these because feedItem is lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import ads.VastUtils
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLFlippableVideoView.VideoStateEvent
import flipboard.gui.bindView
import flipboard.gui.section.CarouselPageCallback
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section
import ads.reporting.AdRequestHelper
import activation.ActivationListener
import observers.EmptyConsumer
import ads2.VideoSourceResolver
import ads2.VisibilityTracker
import ads2.logNonFatal

class StoryboardVideoView(context: Context) : FrameLayout(context), CarouselPageCallback, FeedItemView,
                                              VisibilityTracker.VisibilityListener, ActivationListener {
    private val videoView: FLFlippableVideoView by bindView(R.id.storyboard_video_view)
    private val videoFrame: FrameLayout by bindView(R.id.storyboard_video_frame)
    val progressBar: ProgressBar by bindView(R.id.storyboard_progress_bar)
    val playButton: View by bindView(R.id.storyboard_video_play_button)

    /**
     * Only setActive feeds this tracker; this view is passed as its listener.
     */
    private val pageActiveHelper: VisibilityTracker = VisibilityTracker(this)

    private lateinit var feedItem: FeedItem
    /**
     * Holds the one tile that receives carousel activity changes, while overlayViews lists every
     * view bind added to videoFrame so the next bind can remove them.
     */
    private var overlayView: OverlayTileView? = null
    private val overlayViews = mutableListOf<View>()
    /**
     * Keeps rebinding from adding another subscriber to videoStateObservable; the single
     * subscriber only touches this view's fields, so it stays valid for later items.
     */
    private var videoStateSubscribed = false
    /**
     * Passed to every duration callback and reset in bind, so each item bound to this view starts
     * with cleared values.
     */
    private val adFlags = booleanArrayOf(false, false, false, false, false)

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_video, this)
        // The URL is set here as well because bind skips setVideoUrl when isFtvAllowed() is false.
        playButton.setOnClickListener {
            playButton.visibility = View.GONE
            videoView.setVideoUrl(getItem().customizerVideoUrl)
            videoView.play()
        }
    }

    /**
     * Each flush resets the loop counter, so a later flush counts only loops since the last one;
     * both metrics are skipped when the item has no matching metricValues URLs.
     */
    private fun reportVideoMetrics() {
        val metricValues = feedItem.metricValues
        metricValues?.loops?.also { loopMetricEventUrls ->
            val plays = videoView.loopCount + 1
            AdManager.logAdMetricAt(loopMetricEventUrls, plays, feedItem.flintAd, false, null, false)
            videoView.resetLoopCount()
        }

        feedItem.metricValues?.playback_duration?.also { playbackDurationEventUrls ->
            val millis = videoView.totalWatchedTime
            // A watched time of 0 or 1 ms is not logged.
            if (millis > 1) {
                AdManager.logAdMetricAt(playbackDurationEventUrls, millis, feedItem.flintAd, false, null, false)
            }
        }
    }

    override fun setTopOffset(offset: Int): Boolean = true

    /**
     * Returns the requested state unchanged after handing it to the tracker.
     */
    override fun setActive(active: Boolean): Boolean {
        pageActiveHelper.setActive(active)
        return active
    }

    override fun onTimeSpent(timeSpentMillis: Long) {
        // A hidden view reports nothing.
        if (visibility == View.VISIBLE) {
            reportVideoMetrics()
        }
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): StoryboardVideoView = this

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        // Clears all five quartile flags so the new item's quartile events can fire again.
        adFlags.fill(false)

        // Drops overlays from the previously bound item before a new one may be added below.
        overlayViews.forEach {
            videoFrame.removeView(it)
        }
        overlayViews.clear()
        overlayView = null

        if (VideoSourceResolver.isFtvAllowed()) {
            videoView.setVideoUrl(item.customizerVideoUrl)
        }
        videoView.setLooping(true)
        // Only an explicit false disables silent autoplay; missing hints or a null field count as
        // true.
        videoView.setAutoplayWithoutSound(feedItem.itemRenderHints?.autoplayWithoutSound != false)

        // Click tracking applies only to items with videoInfo; other items leave the frame
        // non-clickable.
        if (feedItem.videoInfo != null) {
            videoFrame.setOnClickListener {
                AdManager.logAdClick(item.clickTrackingUrls, item.flintAd)
            }
        } else {
            videoFrame.isClickable = false
        }

        if (!videoStateSubscribed) videoView.videoStateObservable.subscribe(object : EmptyConsumer<VideoStateEvent>() {
            override fun onNext(t: VideoStateEvent) {
                when (t.state) {
                    // A prepared or paused video waits for a tap, so the spinner yields to the
                    // play button.
                    VideoState.Prepared, VideoState.Paused -> {
                        progressBar.visibility = View.GONE
                        playButton.visibility = View.VISIBLE
                    }
                    VideoState.Preparing, VideoState.Buffering -> {
                        // The spinner is not shown over a visible play button, which keeps the
                        // tap-to-play state clean.
                        if (playButton.visibility != View.VISIBLE) {
                            progressBar.visibility = View.VISIBLE
                        }
                    }
                    VideoState.Playing -> progressBar.visibility = View.GONE
                    VideoState.Stopped -> progressBar.visibility = View.GONE
                    VideoState.Buffered -> progressBar.visibility = View.GONE
                    // Errors are only logged; the button and spinner stay as they were.
                    VideoState.Error -> logNonFatal(IllegalStateException("Error playing video"))
                    else -> { }
                }
            }
        })
        videoStateSubscribed = true

        // The callback reads feedItem and adFlags when it fires, so it uses whichever item is
        // bound then.
        videoView.setDurationCallback { duration: Int ->
            AdRequestHelper.trackQuartiles(
                null, duration, feedItem.metricValues, null, 0f, null,
                VastUtils.findTrackingEvents(feedItem.vast), adFlags, false, false, false
            )
        }

        // Only a non-empty overlayCustomizations list creates a tile, always at index 0.
        item.overlayCustomizations?.takeIf(List<*>::isNotEmpty)?.also {
            val tileView = OverlayTileView(context)
            tileView.setIndex(0)
            tileView.bind(parentSection, section, item)
            videoFrame.addView(tileView)
            overlayViews += tileView
            overlayView = tileView
        }
    }

    override fun isCollapsible(): Boolean = true

    fun onRecycle() {
    }

    override fun setCarouselPageActive(pageActive: Boolean) {
        val ftvAllowed = VideoSourceResolver.isFtvAllowed()
        videoView.setPageActive(pageActive)
        // Autoplay follows the same isFtvAllowed() check that picks the branch below.
        videoView.setAutoPlay(ftvAllowed)
        if (ftvAllowed) {
            playButton.visibility = View.GONE
            if (pageActive) {
                videoView.play()
            } else {
                videoView.pause()
                reportVideoMetrics()
            }
        } else {
            // Without auto playback, an active page shows the play button and hides the spinner;
            // its click handler starts the video.
            if (pageActive) {
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                videoView.pause()
                reportVideoMetrics()
            }
        }
        // The overlay tile follows the page's active state in both branches.
        overlayView?.let {
            it.setCarouselPageActive(pageActive)
        }
    }
}
