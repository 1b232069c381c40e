/*
 * Shows a video ad that shrinks from a full card into a compact bar as its floater collapses, and
 * plays, tracks and dismisses that ad. bindAd must run first, because it sets the ad item, the
 * manager and the video URI that the click handlers and player callbacks read. onMeasure computes
 * collapseDistance. onLayout uses that value as the top of the collapsed row and derives a
 * per-view offset from it. setCollapsePercent then scales and moves each view by its offset.
 * Player progress drives the progress bar and quartile tracking, and reaching 100 or pressing
 * dismiss reports the ad's position to the floater listener before the ad manager dismisses the
 * persistent ad.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import activation.ActivationListener
import ads.VastUtils
import ads.VideoAd as VideoAdSession
import ads2.ArticleOpener
import ads2.VisibilityTracker
import ads2.getFlipboardActivity
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.AdManager
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import ads.reporting.AdRequestHelper
import app.prefs.ViewUtils

/**
 * A persistent video ad shown as a collapsible floater.
 */
class PersistentVideoAdView(context: Context, layoutResId: Int) : MarginAwareViewGroup(context), ActivationListener,
    VisibilityTracker.VisibilityListener, Floater<PersistentVideoAdView> {

    private val container: FrameLayout
    private val ctaView: TextView
    private val captionView: TextView
    private val labelView: TextView
    private val progressBar: FLProgressBar
    private val overflowView: View
    private val dismissView: View
    private val video: PlayerView
    private val videoController: PrerollVideoPlayer
    private lateinit var section: Section
    private lateinit var adItem: FeedItem
    private lateinit var videoUrl: String
    private lateinit var adManager: AdManager
    /**
     * Records which quartile metrics have already fired. It is fetched from the ad manager in
     * bindAd, shared with quartile tracking and fullscreen playback, and replaced by the array
     * that fullscreen playback returns.
     */
    private lateinit var firedQuartileMetrics: BooleanArray
    /**
     * Set only in bindAd, when vendor scripts exist and the impression is not yet logged; onViewed
     * clears it again.
     */
    private var verificationSession: VideoAdSession? = null
    /**
     * Reports viewability back to this view through onViewed, and setActive switches it on and off
     * together with playback.
     */
    private val viewabilityTracker: VisibilityTracker = VisibilityTracker(this)
    /**
     * Read once from config at construction; it decides whether the overflow view is shown and
     * animated.
     */
    private val showReportButton: Boolean
    private val playerListener: PrerollVideoPlayer.PrerollCallbacks = object : PrerollVideoPlayer.PrerollCallbacks {
        // Only a progress of exactly 100f ends the ad: it notifies the floater listener with the
        // ad's position when a flint ad exists, then dismisses the persistent ad.
        private fun updateProgressBar(progress: Float) {
            progressBar.progress = progress
            if (progress == 100f) {
                adItem.flintAd?.let { ad ->
                    floaterListener?.onFloaterPositionChanged(ad.position)
                }
                adManager.dismissPersistentAd()
            }
        }

        override fun onPlayingChanged(playing: Boolean) {
            // no-op
        }

        override fun onBufferingComplete() {
            // Does nothing once onViewed has cleared the session.
            verificationSession?.load(true)
        }

        override fun onProgress(progress: Float, duration: Long) {
            // Skips repeated values, so the bar and quartile tracking run once per distinct
            // progress value.
            if (lastProgress == progress) {
                return
            }
            lastProgress = progress
            // View.post runs the bar update on the view's UI thread.
            post {
                updateProgressBar(progress)
            }
            // Passes the progress truncated to an int, so 50.7 becomes 50, along with the duration
            // and the shared firedQuartileMetrics array.
            AdRequestHelper.trackQuartiles(
                adItem,
                progress.toInt(),
                adItem.videoInfo?.metric_values,
                verificationSession,
                duration.toFloat(),
                context,
                VastUtils.findTrackingEvents(adItem.vast),
                firedQuartileMetrics,
                false,
                adManager.getMetricContext(),
                persistent
            )
        }

        override fun onSessionEnd(playTime: Long, adCount: Int) {
            // Logs only when the ad has a playback_duration metric and playTime is above 1; a
            // playTime of 0 or 1 logs nothing.
            adItem.videoInfo?.metric_values?.playback_duration?.let { playbackDuration ->
                if (playTime > 1L) {
                    AdManager.logAdMetricAt(
                        playbackDuration,
                        playTime,
                        adItem.flintAd,
                        false,
                        false,
                        adManager.getMetricContext()
                    )
                }
            }
        }

        override fun onAdEvent(adEvent: AdEvent, vastShown: Boolean) {
            super.onAdEvent(adEvent, vastShown)
        }
    }
    init {
        // Code in this init block runs before the property initializers declared further down, so
        // it must not read those fields.
        LayoutInflater.from(context).inflate(layoutResId, this)
        val spacing12 = resources.getDimensionPixelSize(R.dimen.spacing_12)
        // This vertical padding is counted in onMeasure's total height, and onLayout starts its
        // stack below it.
        setPadding(0, spacing12, 0, spacing12)
        setBackgroundColor(ViewUtils.getThemeColor(context, R.attr.backgroundDefault))
        video = findViewById(R.id.persistent_video_ad_video_player_view)

        // Tapping the video opens fullscreen playback through onContainerClick.
        container = findViewById<FrameLayout>(R.id.persistent_video_ad_video_container).also { layout ->
            layout.setOnClickListener { onContainerClick(layout) }
        }
        progressBar = findViewById(R.id.persistent_video_ad_progress)
        captionView = findViewById(R.id.persistent_video_ad_caption)
        labelView = findViewById(R.id.persistent_video_ad_label)
        ctaView = findViewById<TextView>(R.id.persistent_video_ad_cta).apply { setOnClickListener { onCtaClick(this) } }
        overflowView = findViewById<View>(R.id.persistent_video_ad_overflow).apply {
            setOnClickListener {
                onOverflowClick(context, this)
            }
        }
        // The dismiss view starts hidden because setCollapsePercent fades it in only during the
        // last tenth of the collapse.
        dismissView = findViewById<View>(R.id.persistent_video_ad_dismiss).apply {
            // Start invisible
            visibility = View.INVISIBLE
            alpha = 0f
            setOnClickListener { onDismissClick(this) }
        }
        videoController = PrerollVideoPlayer(
            playerView = video,
            loadingView = findViewById(R.id.persistent_video_ad_video_loading_indicator),
            playIcon = findViewById(R.id.persistent_video_ad_video_play_button)
        )
        showReportButton = !ConfigLoader.getConfig().disableAdReportButton
    }

    /**
     * Binds [ad] to this view and prepares its video for playback.
     */
    fun bindAd(adManager: AdManager, section: Section, ad: Ad, isPersistent: Boolean = false) {
        // Resetting lastProgress ensures a previously bound ad's progress value cannot suppress
        // the first progress update for this ad.
        videoController.clear()
        lastProgress = 0f
        // Nothing is bound when the ad has no item. Because the fields below are lateinit,
        // handlers that read them require an earlier successful bind.
        ad.item?.apply {
            adItem = this
            this@PersistentVideoAdView.section = section
            // Takes the widest MP4 from the first creative's linear media files; with none, uri is
            // null and only adItem and section get set.
            val mediaFile: MediaFile? = VastUtils.pickWidestMp4(
                vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
            )
            val uri = mediaFile?.uri
            if (uri != null) {
                videoUrl = uri
                videoController.bind(uri, adItem.mimeType, playerListener)
                this@PersistentVideoAdView.persistent = isPersistent
                this@PersistentVideoAdView.adManager = adManager
                firedQuartileMetrics = adManager.getFiredQuartileMetrics(ad)
                val verificationScripts = adItem.flintAd?.vendor_verification_scripts
                // A session is created only when verification scripts exist and the impression is
                // not yet logged; otherwise the field is reset to null.
                verificationSession = if (verificationScripts != null &&
                    adItem.flintAd?.impressionLogged != true
                ) {
                    VideoAdSession.create(
                        video, context,
                        verificationScripts
                    )
                } else {
                    null
                }
                ViewUtils.bindText(captionView, adItem.caption)
                ViewUtils.bindText(ctaView, adItem.cta_text ?: adItem.callToActionText)
                overflowView.visibility = if (showReportButton) View.VISIBLE
                else View.GONE
            }
        }
    }

    /**
     * Properties from here down are initialized after the init block above. collapseDistance is
     * the height the view loses when fully collapsed; onMeasure sets it and onLayout uses it as
     * the top of the collapsed row.
     */
    private var collapseDistance: Int = 0

    /**
     * onLayout computes these offsets, and setCollapsePercent multiplies each by the collapse
     * percent, so at percent 1 every view sits at its full offset.
     */
    private var containerOffsetY = 0f

    private var progressOffsetY = 0f

    private var labelOffsetX = 0f

    private var labelOffsetY = 0f

    private var labelScale = 1f

    private var ctaOffsetY = 0f

    private var overflowOffsetY = 0f

    /**
     * setCollapsePercent returns early when it is called again with this value.
     */
    private var lastCollapsePercent: Float = 0f

    private var floaterListener: FloaterPositionListener? = null

    /**
     * Set from bindAd's isPersistent argument and passed on to quartile tracking.
     */
    private var persistent: Boolean = false

    private val spacing16 = resources.getDimensionPixelSize(R.dimen.spacing_16)

    private var lastProgress: Float = 0f

    /**
     * Applies the result returned by fullscreen playback: the fired quartile array, the resume
     * position, and completion.
     */
    private fun onFloaterResult(intent: Intent?) {
        if (intent != null) {
            val args = intent.extras
            if (args != null) {
                args.getBooleanArray("video_fired_imp")?.let {
                    firedQuartileMetrics = it
                }
                // Bundle.getInt yields 0 when the key is missing, so the resume position then
                // becomes 0.
                videoController.updateResumePosition(args.getInt("vast_seek_to").toLong())
                // On completion, the floater listener gets the ad's position; unlike
                // updateProgressBar, this path does not call dismissPersistentAd.
                if (args.getBoolean("result_data_playback_completed")) {
                    adItem.flintAd?.let { ad ->
                        floaterListener?.onFloaterPositionChanged(ad.position)
                    }
                }
            }
        }
    }

    private fun onContainerClick(layout: FrameLayout) {
        // Opens fullscreen at the current resume position, passing the shared quartile array;
        // onFloaterResult handles the returned intent.
        videoController.setPlayIconShown()
        ArticleOpener.openFullscreenVideo(
            layout.getFlipboardActivity(), layout,
            adItem, videoUrl, adItem.videoInfo?.metric_values,
            false, videoController.resumePosition.toInt(),
            firedQuartileMetrics, section
        ) {
            onFloaterResult(it)
        }
        // Fullscreen tracking fires right after the open call, using the same verification session
        // and VAST tracking events.
        AdRequestHelper.fireFullscreenTracking(
            adItem.videoInfo?.metric_values,
            adItem.flintAd,
            verificationSession,
            VastUtils.findTrackingEvents(adItem.vast),
            adManager.getMetricContext()
        )
    }

    private fun onCtaClick(view: View) {
        videoController.setPlayIconShown()
        // Click-tracking events are logged first, and then the click is handled with the VAST
        // click-through.
        val clickThroughEvents = VastUtils.findClickTracking(adItem.vast)
        AdManager.logAdClick(clickThroughEvents, adItem.flintAd)
        val activity = view.getFlipboardActivity()
        AdManager.handleAdClick(activity, null, adItem.flintAd, VastUtils.findClickThrough(adItem.vast))
    }

    private fun onOverflowClick(context: Context, view: View) {
        AdRequestHelper.reportAd2(context, section, adItem, view)
    }

    private fun onDismissClick(view: View) {
        // Performs the same listener notification and dismissal as reaching 100 percent, then logs
        // an analytics event with the current progress truncated to an int.
        adItem.flintAd?.let { ad ->
            floaterListener?.onFloaterPositionChanged(ad.position)
        }
        adManager.dismissPersistentAd()
        FlipboardManager.instance.firebaseAnalytics.logEvent("persistent_video_ad_dismissed", Bundle().apply {
            putInt("progress", progressBar.progress.toInt())
        })
    }

    override fun getCollapseDistance(): Int {
        return collapseDistance
    }

    /**
     * Starts or stops the player and the viewability tracker together, and returns the requested
     * state unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            videoController.start()
        } else {
            videoController.stop()
        }
        viewabilityTracker.setActive(active)
        return active
    }

    /**
     * Animates every child from its expanded state at 0 to its collapsed state at 1, driven by the
     * offsets that onLayout computed.
     */
    override fun setCollapsePercent(collapsePercent: Float) {
        if (lastCollapsePercent == collapsePercent) {
            return
        }
        lastCollapsePercent = collapsePercent
        // Scale shrinks linearly: 0 gives 1, 0.5 gives 0.75, and 1 gives 0.5.
        val scale = 1 + -0.5f * collapsePercent
        val sentinelA = 0.1f
        // alphaIn fades out over the first tenth: 0 gives 1, 0.05 gives 0.5, and 0.1 or more gives
        // 0.
        val alphaIn = 1 - min(collapsePercent, sentinelA).coerceIn(0f, sentinelA) / sentinelA
        val sentinelB = 0.9f
        // alphaOut fades in over the last tenth: 0.9 or less gives 0, 0.95 gives 0.5, and 1 gives
        // 1.
        val alphaOut = (max(collapsePercent, sentinelB).coerceIn(sentinelB, 1f) - sentinelB) / (1f - sentinelB)
        // Label, CTA and overflow fade out early, stay at 0 between 0.1 and 0.9, and fade back in
        // near 1.
        val alpha = when {
            collapsePercent in 0f..sentinelA -> alphaIn
            collapsePercent in sentinelB..1f -> alphaOut
            else -> 0f
        }
        container.scaleX = scale
        container.scaleY = scale
        container.translationY = collapsePercent * containerOffsetY

        progressBar.scaleX = scale
        progressBar.translationY = collapsePercent * progressOffsetY

        // Views already GONE are left alone. The caption only fades out, so from 0.1 onward it
        // stays INVISIBLE.
        if (captionView.visibility != View.GONE) {
            captionView.alpha = alphaIn
            captionView.visibility = if (alphaIn == 0f) View.INVISIBLE else View.VISIBLE
        }
        if (labelView.visibility != View.GONE) {
            // The label jumps to its collapsed spot past 0.5, where its alpha is 0, so the jump
            // stays hidden.
            labelView.translationX = if (collapsePercent > 0.5f) labelOffsetX else 0f
            labelView.translationY = if (collapsePercent > 0.5f) labelOffsetY else 0f
            labelView.scaleX = if (collapsePercent > 0.5f) labelScale else 1f
            labelView.scaleY = if (collapsePercent > 0.5f) labelScale else 1f
            labelView.alpha = alpha
        }
        if (ctaView.visibility != View.GONE) {
            ctaView.translationY = collapsePercent * ctaOffsetY
            ctaView.alpha = alpha
            ctaView.visibility = if (alpha == 0f) View.INVISIBLE else View.VISIBLE
        }
        if (showReportButton) {
            overflowView.translationY = collapsePercent * overflowOffsetY
            overflowView.alpha = alpha
            overflowView.visibility = if (alpha == 0f) View.INVISIBLE else View.VISIBLE
        }
        // Only the dismiss view follows alphaOut, so it appears only near full collapse.
        dismissView.alpha = alphaOut
        dismissView.visibility = if (alphaOut == 0f) View.INVISIBLE else View.VISIBLE
    }

    override fun onViewed(viewTracker: Long) {
        // Logs the viewed metric with the tracker's value when the ad carries one.
        val viewed = adItem.adMetricValues
        viewed?.viewed?.let { metrics ->
            AdManager.logAdMetricWithValues(
                metrics, viewTracker, null, null,
                adManager.getMetricContext()
            )
        }
        // Pausing and clearing the session means later buffering, detach and tracking calls see
        // null.
        verificationSession?.pause()
        verificationSession = null
    }

    override fun onDetached() {
        // An impression still unlogged at detach is reported as missed. The session is released
        // only when a flint ad exists.
        adItem.flintAd?.let { ad ->
            if (!ad.impressionLogged) {
                AdManager.onImpressionMissed()
            }
            verificationSession?.release()
        }
    }

    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Stacks video, progress bar and caption from the top. It then places the label, CTA and
        // overflow in the row below, anchors the dismiss view at collapseDistance, and finally
        // derives the collapse offsets.
        val layoutHelper = MarginAwareViewGroup
        val leftEdge = paddingLeft
        val rightEdge = r - l - paddingRight
        val bottomEdge = b - t
        // topEdge is the bottom padding bound, used as the lower limit of the button row.
        val topEdge = bottomEdge - paddingBottom

        // anchorY is the collapsed row's top, so this method depends on onMeasure having run
        // first.
        collapseDistance.also { anchorY ->
            // Top-most part of vertical stack
            var accumY = paddingTop

            // Video
            accumY += layoutHelper.layoutAtTop(container, accumY, leftEdge, rightEdge, Gravity.CENTER_HORIZONTAL)
            // Progress Bar
            accumY += layoutHelper.layoutAtTop(progressBar, accumY, leftEdge, rightEdge, Gravity.CENTER_HORIZONTAL)
            // Caption
            accumY += layoutHelper.layoutAtTop(captionView, accumY, leftEdge, rightEdge, Gravity.LEFT)

            // Bottom-most part of vertical stack
            // Label
            layoutHelper.layoutAtLeft(
                labelView, leftEdge, accumY, topEdge, Gravity.CENTER_VERTICAL
            )

            // Overflow
            layoutHelper.layoutAtRight(overflowView, rightEdge, accumY, topEdge, Gravity.CENTER_VERTICAL)
                .also {
                    // CTA
                    layoutHelper.layoutAtRight(
                        ctaView, rightEdge - it, accumY,
                        topEdge, Gravity.CENTER_VERTICAL
                    )
                }

            // Dismiss Button
            val accumHeight = max(labelView.height, dismissView.height)
            // Centres the dismiss view in a row as tall as the taller of label and dismiss: a
            // 40-pixel label and a 24-pixel dismiss give top = anchorY + 8.
            layoutHelper.layoutAtTop(
                dismissView,
                top = anchorY + (accumHeight - dismissView.height) / 2,
                leftBound = leftEdge, rightBound = rightEdge,
                gravity = Gravity.RIGHT
            )

            // At full collapse the container's top lands spacing16 below anchorY; it scales from
            // its top-left pivot.
            containerOffsetY = (anchorY + spacing16 - container.top).toFloat()
            // The progress bar, CTA and overflow are each moved so their bottom ends spacing16
            // above the view's bottom.
            progressOffsetY = (bottomEdge - spacing16 - progressBar.bottom).toFloat()
            // Moves the label so its right edge meets the dismiss view's left edge, vertically
            // centred in the same row as the dismiss view.
            labelOffsetX = (dismissView.left - labelView.right).toFloat()
            labelOffsetY = (anchorY + (accumHeight - labelView.height) / 2 - labelView.top).toFloat()
            // The space left beside the half-width video. For example, a label 300 wide with
            // ctaMargin 150 gives labelScale 0.5.
            val ctaMargin = dismissView.left - l - 0.5f * container.width - spacing16 * 2
            labelScale = if (ctaMargin < labelView.width) ctaMargin / labelView.width else 1f
            ctaOffsetY = (bottomEdge - spacing16 - ctaView.bottom).toFloat()
            overflowOffsetY = (bottomEdge - spacing16 - overflowView.bottom).toFloat()
        }
    }

    /**
     * Sets collapseDistance and the pivots that onLayout and setCollapsePercent rely on, and
     * reports the full expanded height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val layoutHelper = MarginAwareViewGroup
        val width = MeasureSpec.getSize(widthMeasureSpec)

        // Video Container
        val videoWidth = width - paddingLeft - paddingRight - (container.layoutParams as MarginLayoutParams).let {
            it.leftMargin + it.rightMargin
        }
        // The height is the width divided by 1.7777778 and rounded, so a width of 1600 gives 900.
        val videoHeight = (videoWidth / 1.7777778f).roundToInt()
        container.measure(
            MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY)
        )
        var accumHeight = layoutHelper.getMarginHeight(container)

        // ProgressBar
        measureChildWithoutUsed(progressBar, widthMeasureSpec, heightMeasureSpec)
        accumHeight += layoutHelper.getMarginHeight(progressBar)

        // Caption
        measureChildWithoutUsed(captionView, widthMeasureSpec, heightMeasureSpec)
        accumHeight += layoutHelper.getMarginHeight(captionView)

        // CTA and Overflow
        measureChildWithoutUsed(ctaView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithoutUsed(overflowView, widthMeasureSpec, heightMeasureSpec)
        // Label, measured with right-hand margin to not overlap with buttons
        measureChildWithMargins(
            labelView, widthMeasureSpec, layoutHelper.getMarginWidth(ctaView) + layoutHelper.getMarginWidth(overflowView),
            heightMeasureSpec, 0
        )
        // The button row is as tall as the tallest of CTA, label and overflow, margins included.
        accumHeight += max(
            layoutHelper.getMarginHeight(ctaView),
            max(layoutHelper.getMarginHeight(labelView), layoutHelper.getMarginHeight(overflowView))
        )

        // Dismiss Button, measured for size
        measureChildWithoutUsed(dismissView, widthMeasureSpec, heightMeasureSpec)

        accumHeight += paddingTop + paddingBottom

        // Keeps two spacing16 gaps, half the video height and the progress bar. For example, a
        // total of 1200 with spacing16 of 40, a video of 600 and a bar of 8 gives 1200 - 388 =
        // 812.
        collapseDistance = accumHeight - (
            spacing16 + (0.5f * container.measuredHeight).toInt() + progressBar.measuredHeight + spacing16
            )

        // A top-left pivot makes the container and progress bar shrink toward their left side. The
        // label pivots at the right and middle of its last laid-out size.
        container.pivotX = 0f
        container.pivotY = 0f
        labelView.pivotX = labelView.width.toFloat()
        labelView.pivotY = labelView.height / 2.toFloat()
        progressBar.pivotX = 0f

        setMeasuredDimension(width, accumHeight)
    }

    override fun setOnFloaterDismissListener(listener: FloaterPositionListener) {
        floaterListener = listener
    }

    override fun getView(): PersistentVideoAdView = this
}
