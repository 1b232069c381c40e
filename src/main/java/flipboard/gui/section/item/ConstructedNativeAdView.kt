/*
 * Builds a native ad card for a feed and lays it out by hand. bindItem fills the title, excerpt,
 * sponsor slug, image or video, publisher logo and click handlers from a FeedItem and the item it
 * refers to. wrapInNativeAdView can then move the card into a Google NativeAdView so its children
 * are registered as the ad's asset views. onMeasure sizes the media from an aspect ratio and fits
 * the excerpt into the height that is left, and onLayout stacks media, title and excerpt from the
 * top and pins a footer row to the bottom. onLayout also stores the travel and scale values that
 * applyCollapse reads when the card is used as a Floater, so collapsing depends on a prior layout
 * pass. Activation callbacks drive visibility tracking, video pause and resume, and time-spent
 * reporting.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import activation.ActivationListener
import app.ads.AdTargeting
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.Floater
import flipboard.gui.FloaterPositionListener
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.section.AttributionTextFormatter
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.ConfigLoader
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlin.math.roundToInt
import text.StringUtils
import ads.reporting.AdRequestHelper
import ads2.VisibilityTracker
import ads2.getFlipboardActivity
import app.prefs.ViewUtils

/**
 * Card view with two footer arrangements. sponsoredSlugOnTop puts the promoted slug above the
 * media; otherwise the slug is stacked under the advertiser name in the footer. A non-null
 * maxHeight replaces the parent's height spec with an AT_MOST limit of that many pixels.
 */
class ConstructedNativeAdView(
    context: Context,
    @LayoutRes layoutResId: Int,
    private val sponsoredSlugOnTop: Boolean,
    private val maxHeight: Int?
) : MarginAwareViewGroup(context), ActivationListener, VisibilityTracker.VisibilityListener {

    /**
     * adItem is the feed entry and contentItem is the item it refers to; both are assigned only in
     * bindItem, so click and activation callbacks that read them before the first bind throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var adItem: FeedItem
    private lateinit var contentItem: FeedItem

    /**
     * Lower bound for the media aspect ratio; it stays 0 until bindItem sets it to 1 for a
     * height-capped, non-video custom-template ad, which keeps that media no taller than it is
     * wide.
     */
    private var baseAspectRatio: Float = 0f
    /**
     * Set when the bound media has video; only used to pick the 1.77 rather than 1.91 fallback
     * ratio when aspectRatio is 0.
     */
    private var hasVideo = false
    /**
     * Set by wrapInNativeAdView; asFloater reads it to decide which view floats.
     */
    private var nativeAdView: NativeAdView? = null
    /**
     * Kept in step by the video lifecycle callbacks registered in bind; togglePlayback and
     * onTimeSpent read it.
     */
    private var isVideoPlaying = false
    /**
     * Receives the ad's position when the dismiss button is tapped or the video ends.
     */
    private var floaterDismissListener: FloaterPositionListener? = null

    /**
     * Starts true so the first session plays the video when this view handles playback;
     * onSessionBeginning clears it and onTimeSpent sets it again if a video was playing when
     * paused.
     */
    var shouldResumeVideo = true
    /**
     * Called from onActiveChanged with the same flag after the visibility tracker is updated.
     */
    var onPageOffsetChanged: (active: Boolean) -> Unit = { }
    var onSessionBegun: () -> Unit = {}
    var onSessionEnded: () -> Unit = {}

    /* -------------------- Floater Toggle Data --------------------------*/

    /**
     * Vertical offset the view collapses to, computed during measure.
     */
    private val collapseDistance: Int
        get() = _collapseDistance
    /**
     * Set at the end of onMeasure as the measured height minus half the media wrapper's measured
     * height, e.g. 800 - 400 / 2 = 600.
     */
    private var _collapseDistance = 0

    /**
     * Cache of the last value for [applyCollapse] so we don't do extra work.
     */
    private var lastCollapsePercent = 0f

    /**
     * Used in [applyCollapse] to more quickly access the translation to give the image.
     */
    private var imageTravel = 0f

    /**
     * Used in [applyCollapse] to more quickly access the translation to give the call to action button.
     */
    private var ctaTravel = 0f

    /**
     * Used in [applyCollapse] to more quickly access the translation to give the overflow button.
     */
    private var overflowTravel = 0f
    /**
     * Scale factors for the call-to-action and overflow buttons during collapse, computed in
     * onLayout; 1 when the button fits beside the half-size media.
     */
    private var ctaScale = 1f
    private var overflowScale = 1f

    /**
     * Used in [applyCollapse] to more quickly access the translation to give the promoted text.
     */
    private var promotedTextTravelX = 0f
    /**
     * Vertical distance that moves the promoted text into the band next to the dismiss button;
     * both travel values are computed in onLayout.
     */
    private var promotedTextTravelY = 0f
    private var promotedTextScale = 1f

    /**
     * Used in [applyCollapse] to more quickly access the translation to give the play/volume buttons.
     */
    private var playButtonTravel = 0f
    /**
     * Media width divided by height, replaced in bindItem from the video content or main image; 0
     * means unknown and makes imageOrVideoAspectRatio use its default.
     */
    private var aspectRatio = 1.91f
    /**
     * Set by create; gates the pause in onTimeSpent and the play in onSessionBeginning.
     */
    private var handlesVideoPlayback = true

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so inflating here
     * comes before the findViewById lookups below, which need the inflated children.
     */
    init {
        inflate(context, layoutResId, this)

        setBackgroundColor(ViewUtils.getThemeColor(context, R.attr.backgroundDefault))
    }

    private val titleView: TextView = findViewById(R.id.constructed_native_ad_title)
    private val promotedTextView: TextView = findViewById(R.id.constructed_native_ad_promoted_text)
    private val callToActionView: TextView = findViewById(R.id.constructed_native_ad_call_to_action)
    private val overflowButton: View = findViewById(R.id.constructed_native_ad_overflow_button)
    private val imageView: FLMediaView = findViewById(R.id.constructed_native_ad_image)
    private val excerptView: TextView = findViewById(R.id.constructed_native_ad_excerpt)
    private val advertiserView: TextView = findViewById(R.id.constructed_native_ad_advertiser)
    private val imageOrVideoWrapper: View = findViewById(R.id.constructed_native_ad_dfp_wrapper)
    private val dfpMediaView: MediaView = findViewById(R.id.constructed_native_ad_dfp_mediaview)
    private val choicesContainer: ViewGroup = findViewById(R.id.constructed_native_ad_choices_container)
    private val publisherLogoContainer: View = findViewById(R.id.constructed_native_ad_publisher_logo_container)
    private val publisherLogoView: ImageView = findViewById(R.id.constructed_native_ad_publisher_logo)
    private val playButton: ImageView = findViewById(R.id.dfp_mediaview_play_button)
    private val muteButton: ImageView = findViewById(R.id.dfp_mediaview_mute_button)
    /**
     * Hidden and fully transparent until applyCollapse fades it in near full collapse; the !!
     * throws if the inflated layout lacks this id.
     */
    private val dismissView: View = findViewById<View>(R.id.persistent_video_ad_dismiss)!!.apply {
        visibility = View.INVISIBLE
        alpha = 0f
        setOnClickListener {
            onDismissClicked(this@ConstructedNativeAdView, it)
        }
    }
    private val backgroundView: View = findViewById(R.id.constructed_native_ad_background)
    /**
     * Built in code and sized from dimens; bindItem adds it to choicesContainer only for non-DFP
     * items that carry an ad choices image.
     */
    private val adChoicesIcon: ImageView = ImageView(context).apply {
        layoutParams = ViewGroup.LayoutParams(resources.getDimensionPixelSize(R.dimen.ad_choices_icon_width),
                resources.getDimensionPixelSize(R.dimen.ad_choices_icon_height))
        setOnClickListener {
            onAdChoicesClicked(this, this@ConstructedNativeAdView, it)
        }
    }

    /**
     * Gap used by onLayout when working out how much width is left beside the half-size media
     * during collapse.
     */
    private val spacing = resources.getDimensionPixelSize(R.dimen.spacing_16)

    /**
     * Tracks on-screen visibility of this view; it is switched on and off by onActiveChanged.
     */
    private val viewabilityTracker = VisibilityTracker(this)

    /**
     * Read once at construction; controls both whether the overflow button is shown and whether
     * the call-to-action is shifted inward by its width in the footer.
     */
    private val overflowOffsetEnabled = AdRequestHelper.isAdReportButtonEnabled

    companion object {
        /**
         * Factory that gives the card full width and wrapped height; video play and pause on
         * activation are handled only when shouldHandleVideoPlayAndPause is true.
         */
        fun create(
            context: Context,
            @LayoutRes layoutResId: Int = R.layout.constructed_native_ad_item,
            sponsoredSlugOnTop: Boolean = false,
            shouldHandleVideoPlayAndPause: Boolean = false,
            maxHeight: Int? = null
        ): ConstructedNativeAdView {
            return ConstructedNativeAdView(context, layoutResId, sponsoredSlugOnTop, maxHeight).apply {
                setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                handlesVideoPlayback = shouldHandleVideoPlayAndPause
            }
        }

        /**
         * Bound to the overflow button in bindItem; reports the ad through AdRequestHelper with
         * the section and the bound feed item.
         */
        private fun onContentClicked(adView: ConstructedNativeAdView, section: Section?, item: FeedItem, clickedView: View) {
            AdRequestHelper.reportAd2(adView.context, section, item, adView)
        }

        /**
         * Each asset click helper below routes through reportCustomClick; the string is the asset
         * name handed to NativeCustomFormatAd.performClick.
         */
        private fun onImageClicked(adView: ConstructedNativeAdView, ad: NativeCustomFormatAd, clickedView: View) {
            adView.reportCustomClick(ad, "image")
        }

        private fun onLogoClicked(adView: ConstructedNativeAdView, ad: NativeCustomFormatAd, clickedView: View) {
            adView.reportCustomClick(ad, "logo")
        }

        private fun onHeadlineClicked(adView: ConstructedNativeAdView, ad: NativeCustomFormatAd, clickedView: View) {
            adView.reportCustomClick(ad, "headline")
        }

        private fun onCallToActionClicked(adView: ConstructedNativeAdView, ad: NativeCustomFormatAd, clickedView: View) {
            adView.reportCustomClick(ad, "call_to_action")
        }

        private fun onBodyClicked(adView: ConstructedNativeAdView, ad: NativeCustomFormatAd, clickedView: View) {
            adView.reportCustomClick(ad, "body")
        }

        private fun onAdvertiserClicked(adView: ConstructedNativeAdView, ad: NativeCustomFormatAd, clickedView: View) {
            adView.reportCustomClick(ad, "advertiser")
        }

        private fun onBackgroundClicked(adView: ConstructedNativeAdView, ad: NativeCustomFormatAd, clickedView: View) {
            // Background taps are reported as headline clicks
            adView.reportCustomClick(ad, "headline")
        }

        /**
         * Opens the item's ad choices URL through AdManager with the content item's ad; it reads
         * contentItem, so it depends on bindItem having run.
         */
        private fun onAdChoicesClicked(icon: ImageView, adView: ConstructedNativeAdView, clickedView: View) {
            val activity = icon.getFlipboardActivity()
            val ad = adView.contentItem.flintAd
            AdManager.handleAdClick(activity, null, ad, adView.contentItem.adChoicesClickUrl)
        }

        /**
         * The icon is chosen from the state before toggling: when currently muted it shows the
         * sound-on icon and then unmutes, and the reverse.
         */
        private fun toggleMute(adView: ConstructedNativeAdView, controller: VideoController, clickedView: View) {
            val muted = adView.muteButton
            muted.setImageDrawable(ViewUtils.getDrawable(adView.context, if (controller.isMuted) R.drawable.ic_sound_on else R.drawable.ic_sound_off))
            controller.mute(!controller.isMuted)
        }

        /**
         * Only issues the command; the button icon and isVideoPlaying change later, when the
         * controller's lifecycle callbacks fire.
         */
        private fun togglePlayback(adView: ConstructedNativeAdView, controller: VideoController, clickedView: View) {
            if (adView.isVideoPlaying) {
                controller.pause()
            } else {
                controller.play()
            }
        }

        /**
         * Passes the ad's feed position to the floater dismiss listener; nothing happens when
         * either the position or the listener is missing.
         */
        private fun onDismissClicked(adView: ConstructedNativeAdView, clickedView: View) {
            adView.adItem.flintAd?.position?.also { pos ->
                adView.floaterDismissListener?.onFloaterPositionChanged(pos)
            }
        }

        /**
         * GONE views are left alone, so collapsing never reveals an asset that bindItem hid; a
         * zero alpha also makes the view INVISIBLE, which stops it from taking touches.
         */
        private fun View.fade(newAlpha: Float) {
            takeUnless { this.visibility == View.GONE }?.apply {
                alpha = newAlpha
                visibility = if (newAlpha == 0f) View.INVISIBLE else View.VISIBLE
            }
        }
    }

    /**
     * Custom play and mute buttons are shown only when the controller allows custom controls, but
     * the lifecycle callbacks that update the play icon and isVideoPlaying are registered in every
     * case.
     */
    private fun VideoController.bind() {
        if (isCustomControlsEnabled) {
            muteButton.visibility = VISIBLE
            muteButton.setOnClickListener {
                toggleMute(this@ConstructedNativeAdView, this, it)
            }

            playButton.visibility = VISIBLE
            playButton.setOnClickListener {
                togglePlayback(this@ConstructedNativeAdView, this, it)
            }
        }
        setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
            // The end of the video also hands the ad's position to the dismiss listener, the same
            // as tapping the dismiss button.
            override fun onVideoEnd() {
                isVideoPlaying = false
                playButton.setImageDrawable(ViewUtils.getDrawable(context, R.drawable.ic_play))
                adItem.flintAd?.position?.also { pos ->
                    floaterDismissListener?.onFloaterPositionChanged(pos)
                }
                super.onVideoEnd()
            }

            override fun onVideoPause() {
                isVideoPlaying = false
                playButton.setImageDrawable(ViewUtils.getDrawable(context, R.drawable.ic_play))
                super.onVideoPause()
            }

            override fun onVideoPlay() {
                isVideoPlaying = true
                playButton.setImageDrawable(ViewUtils.getDrawable(context, R.drawable.ic_pause))
                super.onVideoPlay()
            }

            // Marks playback but leaves the play/pause icon unchanged; onVideoPlay is the callback
            // that switches it to the pause icon.
            override fun onVideoStart() {
                isVideoPlaying = true
                super.onVideoStart()
            }
        })
    }

    /**
     * Takes a collapse fraction, 0 for fully expanded and 1 for fully collapsed, and applies
     * transforms using values stored by onLayout. lastCollapsePercent starts at 0, so a first call
     * with 0 changes nothing.
     */
    private fun applyCollapse(collapsePercent: Float) {
        if (lastCollapsePercent == collapsePercent) {
            return
        }
        lastCollapsePercent = collapsePercent

        // scaleComp runs between the end values 1 and .5 as collapse grows; with the top-left
        // pivot set in onMeasure the media shrinks toward its top-left corner.
        val scaleComp = StringUtils.interpolate(collapsePercent, 1f, .5f)
        // topAlpha depends only on the first tenth of collapse and bottomAlpha only on the last
        // tenth, because the inputs are clamped to those ranges.
        val topAlpha = 1 - StringUtils.normalize(collapsePercent.coerceAtMost(.1f), 0f, .1f)
        val bottomAlpha = StringUtils.normalize(collapsePercent.coerceAtLeast(.9f), .9f, 1f)
        // Between 0.1 and 0.9 the promoted text, call-to-action and overflow button are hidden;
        // 0.1 itself falls in the first range and uses topAlpha.
        val alpha = when {
            collapsePercent in 0f..0.1f -> topAlpha
            collapsePercent in 0.9f..1f -> bottomAlpha
            else -> 0f
        }

        imageOrVideoWrapper.apply {
            scaleX = scaleComp
            scaleY = scaleComp
            // The media moves down by imageTravel at full collapse, so its top lands on
            // collapseDistance; with top 100 and collapseDistance 600, at 0.5 it is moved 250
            // pixels.
            translationY = imageTravel * collapsePercent
        }

        // Text and logo fade out over the first tenth of collapse and stay hidden beyond it.
        listOf(titleView, excerptView, publisherLogoContainer, advertiserView).forEach {
            it.fade(topAlpha)
        }

        promotedTextView.apply {
            // The slug jumps to its collapsed spot beside the dismiss button once past the halfway
            // point instead of sliding there.
            translationX = if (collapsePercent <= .5f) 0f else promotedTextTravelX
            translationY = if (collapsePercent <= .5f) 0f else promotedTextTravelY
            scaleX = if (collapsePercent <= 0.5f) 1f else promotedTextScale
            scaleY = if (collapsePercent <= 0.5f) 1f else promotedTextScale
            this.alpha = alpha
        }

        // The call-to-action is skipped when bindItem left it GONE; its scale is applied at every
        // collapse value, not only past the halfway point.
        if (callToActionView.visibility != View.GONE) {
            callToActionView.apply {
                translationY = if (collapsePercent <= .5f) 0f else ctaTravel
                scaleX = ctaScale
                scaleY = ctaScale
                this.alpha = alpha
            }
        }

        overflowButton.apply {
            translationY = if (collapsePercent <= .5f) 0f else overflowTravel
            scaleX = overflowScale
            scaleY = overflowScale
            this.alpha = alpha
        }

        // Play and mute buttons slide by the same amount so they stay together along the media's
        // bottom edge.
        if (playButton.visibility != View.GONE) {
            playButton.translationY = playButtonTravel * collapsePercent
        }

        if (muteButton.visibility != View.GONE) {
            muteButton.translationY = collapsePercent * playButtonTravel
        }

        // The dismiss button fades in over the last tenth of collapse, mirroring the fade-out of
        // the text at the top.
        dismissView.fade(bottomAlpha)
    }

    /**
     * Performs three steps in order: opens the content's source URL through AdManager with the
     * feed item's ad, logs the content's click tracking URLs, then tells the SDK which asset was
     * clicked.
     */
    private fun reportCustomClick(ad: NativeCustomFormatAd, clickLabel: String) {
        val activity = getFlipboardActivity()
        val ad2 = adItem.flintAd
        AdManager.handleAdClick(activity, null, ad2, contentItem.sourceURL)
        val clickUrls = contentItem.clickTrackingUrls
        AdManager.logAdClick(clickUrls, contentItem.flintAd)
        ad.performClick(clickLabel)
    }

    /* -------------------- Floater APIs --------------------------*/

    private val imageOrVideoView: View
        get() {
            // Whichever media view bindItem made visible; onMeasure and onLayout size and place
            // only this one.
            return if (imageOrVideoWrapper.visibility == View.VISIBLE) imageOrVideoWrapper else imageView
        }

    private val imageOrVideoAspectRatio: Float
        get() {
            // Takes the larger of baseAspectRatio and the known or default ratio, which caps the
            // media height; e.g. aspectRatio 0 with video gives 1.77, so a width of 1000 measures
            // to a height of 565.
            var result = baseAspectRatio
            val minAspectRatio = if (aspectRatio == 0F) {
                if (hasVideo) 1.77F else 1.91F
            } else aspectRatio
            result = maxOf(result, minAspectRatio)
            return result
        }

    /**
     * The stored listener is used by the dismiss button and by the end-of-video callback.
     */
    private fun setOnFloaterDismissListener(dismissFloaterListener: FloaterPositionListener) {
        this.floaterDismissListener = dismissFloaterListener
    }

    /**
     * Creating the floater after wrapInNativeAdView makes the ad wrapper the floating view;
     * created earlier it floats this card alone.
     */
    fun asFloater(): Floater<ViewGroup> {
        return object : Floater<ViewGroup> {
            // captured once, when the floater is created
            private val floaterView: ViewGroup = nativeAdView ?: this@ConstructedNativeAdView

            override fun setCollapsePercent(collapsePercent: Float) {
                applyCollapse(collapsePercent)
            }

            override fun getView(): ViewGroup {
                return floaterView
            }

            override fun getCollapseDistance(): Int = this@ConstructedNativeAdView.collapseDistance

            override fun setOnFloaterDismissListener(dismissFloaterListener: FloaterPositionListener) {
                this@ConstructedNativeAdView.setOnFloaterDismissListener(dismissFloaterListener)
            }
        }
    }

    /* -------------------- Lifecycle and Callbacks --------------------*/

    // ActivationListener
    override fun onActiveChanged(active: Boolean): Boolean {
        // Forwards activation to the visibility tracker and to onPageOffsetChanged, and returns
        // the same flag.
        viewabilityTracker.setActive(active)
        onPageOffsetChanged(active)
        return active
    }

    // ActivationListener
    override fun onTimeSpent(timeSpent: Long) {

        // When playback is handled here, the video is paused as time spent is reported, and a
        // video that was playing is marked to resume at the next session start.
        if (handlesVideoPlayback) {
            adItem.dfpMediaContent?.videoController?.pause()
            if (isVideoPlaying) {
                shouldResumeVideo = true
            }
        }
        // report the viewed metric
        contentItem.adMetricValues?.let { metrics ->
            metrics.viewed?.also { url ->
                AdManager.logAdMetricWithValues(url, timeSpent, null, null, false)
            }
        }

        // Runs after the viewed metric is logged, so listeners see the session close after
        // reporting.
        onSessionEnded()

    }

    /**
     * Hides every optional view, then shows only those the item supports. DFP items return early,
     * so the non-DFP image, ad choices and logo setup below them never runs for DFP ads.
     */
    fun bindItem(item: FeedItem, section: Section?) {
        adItem = item
        // When the item refers to nothing, this returns before any view is reset, so a reused card
        // keeps its previous content.
        contentItem = adItem.refersTo ?: return
        // An item counts as DFP when it carries a unified native ad or its content item is flagged
        // as a custom template ad.
        val isDfpCustomTemplateAd = (adItem.dfpUnifiedNativeAd != null) || contentItem.isDfpCustomTemplateAd
        // The sponsor line is the author display name for DFP ads, the sponsor for other native
        // ads, and otherwise a formatted attribution in the tertiary text color.
        val contentSponsor = if (isDfpCustomTemplateAd) {
            contentItem.authorDisplayName
        } else {
            if (item.isNativeAd) {
                contentItem.sponsor
            } else {
                AttributionTextFormatter.formatAttribution(context, null, contentItem, ViewUtils.getThemeColor(context, R.attr.textTertiary), true, false, true)
            }
        }

        // Only a non-video custom-template ad in a height-capped card is forced no taller than
        // square; video ads keep their own ratio.
        if (contentItem.isDfpCustomTemplateAd && maxHeight != null && adItem.flintAd?.isDfpVideoAd == false) {
            baseAspectRatio = 1f
        }
        ViewUtils.setText(titleView, contentItem.strippedTitle)
        ViewUtils.setText(excerptView, contentItem.strippedExcerptText ?: contentItem.subtitle)
        ViewUtils.setText(callToActionView, contentItem.callToActionText)
        // Custom-template ads get the sponsored title string and every other ad gets the
        // advertisement slug.
        promotedTextView.text = context.getString(if (contentItem.isDfpCustomTemplateAd) R.string.sponsored_title else R.string.advertisement_slug)
        // The image is cleared and hidden so a recycled card does not show the previous ad's
        // picture while the new one loads.
        imageView.apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            clear()
            visibility = View.GONE
        }
        imageOrVideoWrapper.visibility = View.GONE
        publisherLogoContainer.visibility = View.GONE
        advertiserView.visibility = View.GONE
        choicesContainer.apply {
            removeAllViews()
            visibility = View.GONE
        }
        muteButton.visibility = View.GONE
        playButton.visibility = View.GONE
        backgroundView.visibility = View.GONE
        // The report button is shown only when ad reporting is enabled.
        overflowButton.apply {
            visibility = if (overflowOffsetEnabled) View.VISIBLE else View.GONE
        }

        val mainImage = contentItem.availableImage

        overflowButton.setOnClickListener {
            onContentClicked(this, section, item, it)
        }

        if (isDfpCustomTemplateAd) {
            ViewUtils.setText(advertiserView, contentSponsor)

            // For a unified native ad the media wrapper is shown with or without video; when the
            // video's own ratio is 0 the main image's ratio is used, and if there is no image it
            // stays 0 and the 1.77 fallback applies.
            adItem.dfpUnifiedNativeAd?.run {
                val content = mediaContent
                if (content != null && content.hasVideoContent()) {
                    hasVideo = true
                    content.videoController.bind()
                    imageOrVideoWrapper.visibility = View.VISIBLE
                    aspectRatio = if (content.aspectRatio == 0f) mainImage?.aspectRatio() ?: 0f else content.aspectRatio
                } else {
                    imageOrVideoWrapper.visibility = View.VISIBLE
                    mainImage?.let { aspectRatio = it.aspectRatio() }
                }

                // init publisher logo
                icon?.uri?.let {
                    publisherLogoContainer.visibility = View.VISIBLE
                    ImageLoader.create(context).loadUrl(it.toString()).into(publisherLogoView)
                }
            }

            // For a custom template, video goes into the media view, and without video the main
            // image is shown instead; each asset view is then given a click handler that reports
            // its own asset name.
            adItem.dfpNativeCustomTemplateAd?.also { customTemplate ->
                val content = AdTargeting.getMediaContent(customTemplate)
                if (content != null && content.hasVideoContent()) {
                    hasVideo = true
                    content.videoController.bind()
                    imageOrVideoWrapper.visibility = View.VISIBLE
                    dfpMediaView.setMediaContent(content)
                    aspectRatio = if (content.aspectRatio == 0f) mainImage?.aspectRatio() ?: 0f else content.aspectRatio
                } else {
                    mainImage?.let {
                        imageView.visibility = View.VISIBLE
                        ImageLoader.create(context).withDefaults().placeholder(R.drawable.light_gray_box).loadImage(it).intoMediaView(imageView)
                        aspectRatio = it.aspectRatio()
                        imageView.setOnClickListener {
                            onImageClicked(this, customTemplate, it)
                        }
                    }
                }
                // The author image doubles as the publisher logo and reports logo clicks.
                contentItem.authorImage?.also { image ->
                    ImageLoader.create(context).loadImage(image).into(publisherLogoView)
                    publisherLogoContainer.visibility = View.VISIBLE
                    publisherLogoView.setOnClickListener {
                        onLogoClicked(this, customTemplate, it)
                    }
                }
                titleView.setOnClickListener {
                    onHeadlineClicked(this, customTemplate, it)
                }

                callToActionView.setOnClickListener {
                    onCallToActionClicked(this, customTemplate, it)
                }

                excerptView.setOnClickListener {
                    onBodyClicked(this, customTemplate, it)
                }

                advertiserView.setOnClickListener {
                    onAdvertiserClicked(this, customTemplate, it)
                }

                backgroundView.setOnClickListener {
                    onBackgroundClicked(this, customTemplate, it)
                }
            }

            // The full-card tap area is shown unless config disables whitespace taps;
            // wrapInNativeAdView makes the same choice when it picks the headline view.
            backgroundView.visibility = if (ConfigLoader.getConfig().disableWhitespaceTapsInDFPNativeAds) View.GONE else View.VISIBLE

            return
        }

        // Set up non-DFP ads
        ViewUtils.setText(advertiserView, contentSponsor)

        // Non-DFP image; the only click handler these items get is the overflow report button set
        // above.
        mainImage?.let {
            imageView.visibility = View.VISIBLE
            ImageLoader.create(context).withDefaults().placeholder(R.drawable.light_gray_box).loadImage(it).intoMediaView(imageView)
            aspectRatio = it.aspectRatio()
        }

        // The single adChoicesIcon was detached by removeAllViews during the reset, so adding it
        // again does not fail because it already has a parent.
        contentItem.adChoicesImage?.let {
            choicesContainer.apply {
                visibility = View.VISIBLE
                addView(adChoicesIcon)
            }
            ImageLoader.create(context).withDefaults().loadImage(it).into(adChoicesIcon)
        }

        contentItem.logoUrl?.let {
            ImageLoader.create(context).loadUrl(it).into(publisherLogoView)
            publisherLogoContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Clears this card's background and gives padding and background to the new NativeAdView,
     * which becomes this card's parent. It must be called after bindItem, because the media and
     * icon views are registered only when visible at call time, and it records the wrapper for
     * asFloater.
     */
    fun wrapInNativeAdView(): NativeAdView {
        setBackgroundResource(0)
        return NativeAdView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val pad = context.resources.getDimensionPixelSize(R.dimen.spacing_16)
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(ViewUtils.getThemeColor(context, R.attr.backgroundDefault))
            addView(this@ConstructedNativeAdView)
            if (!ConfigLoader.getConfig().disableWhitespaceTapsInDFPNativeAds) {
                // With whitespace taps enabled, the full-card background is registered as the
                // headline, so a tap anywhere counts as a headline click.
                headlineView = backgroundView
            } else {
                headlineView = titleView
            }
            callToActionView = this@ConstructedNativeAdView.callToActionView
            bodyView = excerptView
            if (imageOrVideoWrapper.visibility == View.VISIBLE) {
                this.mediaView = dfpMediaView
            }
            advertiserView = this@ConstructedNativeAdView.advertiserView
            if (publisherLogoContainer.visibility == View.VISIBLE) {
                iconView = publisherLogoView
            }
            nativeAdView = this
        }
    }

    override fun onSessionBeginning() {
        // Plays the video only when resuming is armed and this view handles playback, then disarms
        // it so later session starts do not replay it unless onTimeSpent arms it again.
        if (shouldResumeVideo && handlesVideoPlayback) {
            adItem.dfpMediaContent?.videoController?.play()
        }
        shouldResumeVideo = false
        onSessionBegun()
    }

    /* -------------------- Sizing and Layout --------------------------*/

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val fullWidth = right - left
        val contentRight = fullWidth - paddingRight
        val fullHeight = bottom - top
        val contentBottom = fullHeight - paddingBottom

        // In right-to-left layouts the footer starts from the right content edge and the
        // end-aligned buttons from the left.
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val leftSide = if (isRtl) contentRight else contentLeft
        layoutAtTop(backgroundView, contentTop, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        val imageOrVideoParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
        var currentY: Int

        // With the slug on top, it takes the first row and the choices icon sits at the end of
        // that row; otherwise the icon is aligned with the media's top margin and the media starts
        // at the content top.
        if (sponsoredSlugOnTop) {
            currentY = contentTop + layoutAtTop(promotedTextView, contentTop, contentLeft, contentRight, Gravity.START)
            layoutAtTop(choicesContainer, contentTop, contentLeft + promotedTextView.measuredWidth, contentRight, Gravity.END)
        } else {
            // align the ad choices icon with the top of the image
            layoutAtTop(choicesContainer, contentTop + imageOrVideoParams.topMargin, contentLeft, contentRight, Gravity.END)
            currentY = contentTop
        }
        currentY += layoutAtTop(imageOrVideoView, currentY, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        // Play sits at the media's bottom start corner and mute sits to the right of play.
        layoutAtBottom(playButton, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.START)
        layoutAtBottom(muteButton, imageOrVideoView.bottom, playButton.right, imageOrVideoView.right, Gravity.START)

        currentY += layoutAtTop(titleView, currentY, contentLeft, contentRight, Gravity.START)
        layoutAtTop(excerptView, currentY, contentLeft, contentRight, Gravity.START)

        // The footer is as tall as its tallest item and is pinned to the content bottom rather
        // than placed after the excerpt.
        if (sponsoredSlugOnTop) {
            val footerHeight = maxOf(getHeightWithMargins(publisherLogoContainer), getHeightWithMargins(advertiserView),
                    getHeightWithMargins(callToActionView), getHeightWithMargins(overflowButton))
            val footerTopY = contentBottom - footerHeight
            val currentFooterX = leftSide + layoutStart(publisherLogoContainer, leftSide, footerTopY, contentBottom, Gravity.CENTER_VERTICAL, isRtl)
            layoutStart(advertiserView, currentFooterX, footerTopY, contentBottom, Gravity.CENTER_VERTICAL, isRtl)
            // The overflow button takes the end edge, and when it is enabled the call-to-action is
            // moved inward by its width.
            var rightSideStart = if (isRtl) contentLeft else contentRight
            layoutEnd(overflowButton, rightSideStart, footerTopY, contentBottom, Gravity.CENTER_VERTICAL, isRtl)
            if (overflowOffsetEnabled) {
                rightSideStart += (if (isRtl) 1 else -1) * overflowButton.width
            }
            layoutEnd(callToActionView, rightSideStart, footerTopY, contentBottom, Gravity.CENTER_VERTICAL, isRtl)
        } else {
            // Here the advertiser and the slug stack in one column, so their combined height
            // competes with the other footer items.
            val footerHeight = maxOf(getHeightWithMargins(publisherLogoContainer),
                    getHeightWithMargins(advertiserView) + getHeightWithMargins(promotedTextView),
                    getHeightWithMargins(callToActionView), getHeightWithMargins(overflowButton))
            val footerTopY = contentBottom - footerHeight
            val currentFooterX = leftSide + layoutStart(publisherLogoContainer, leftSide, footerTopY, contentBottom, Gravity.CENTER_VERTICAL, isRtl)
            val leftoverSpace = footerHeight - getHeightWithMargins(advertiserView) - getHeightWithMargins(promotedTextView)
            // chunk centers the stacked pair; e.g. footer 60, advertiser 20, slug 16 leaves 24, so
            // the advertiser starts 12 below the footer top and the slug ends 12 above the bottom.
            val chunk = leftoverSpace / 2
            layoutStart(advertiserView, currentFooterX, footerTopY + chunk, contentBottom, Gravity.TOP, isRtl)
            layoutStart(promotedTextView, currentFooterX, footerTopY, contentBottom - chunk, Gravity.BOTTOM, isRtl)
            var rightSideStart = if (isRtl) contentLeft else contentRight
            layoutEnd(overflowButton, rightSideStart, footerTopY, contentBottom, Gravity.CENTER_VERTICAL, isRtl)
            if (overflowOffsetEnabled) {
                rightSideStart += (if (isRtl) 1 else -1) * overflowButton.width
            }
            layoutEnd(callToActionView, rightSideStart, footerTopY, contentBottom, Gravity.CENTER_VERTICAL, isRtl)
        }
        // dismiss should be at the same level of the promotedText
        val elementHeight = maxOf(promotedTextView.height, dismissView.height)
        // The dismiss button sits at collapseDistance, centered in a band as tall as the taller of
        // it and the slug; e.g. slug 40 and dismiss 24 give an offset of 8.
        val midY = collapseDistance + (elementHeight - dismissView.height) / 2
        layoutAtTop(dismissView, midY, contentLeft, contentRight, Gravity.RIGHT)

        // Travel values are computed from final child positions and read by applyCollapse; the
        // media travels from its top to collapseDistance.
        imageTravel = (collapseDistance - imageOrVideoWrapper.top).toFloat()
        // Moves the call-to-action's bottom edge to the bottom of this view.
        ctaTravel = (fullHeight - callToActionView.bottom).toFloat()
        // Width left beside the half-size media; e.g. full width 1000, media 900 and spacing 48
        // leave 502, so a 600-wide button scales to about 0.84.
        val widthForCta = fullWidth - imageOrVideoWrapper.width * 0.5f - spacing
        ctaScale = if (widthForCta < callToActionView.width) widthForCta / callToActionView.width else 1f

        val widthForOverflowScale = fullWidth - imageOrVideoWrapper.width * 0.5f - spacing
        overflowTravel = (fullHeight - overflowButton.bottom).toFloat()
        overflowScale = if (widthForOverflowScale < overflowButton.width) widthForCta / overflowButton.width else 1f

        // Moves the slug so its right edge sits one spacing left of the dismiss button, vertically
        // centered in the same band.
        promotedTextTravelX = (dismissView.left - spacing - promotedTextView.right).toFloat()
        promotedTextTravelY = (collapseDistance + (elementHeight - promotedTextView.height) / 2 - promotedTextView.top).toFloat()
        val widthForText = dismissView.left - spacing - imageOrVideoWrapper.width * 0.5f - spacing
        promotedTextScale = if (widthForText < promotedTextView.width) widthForText / promotedTextView.width else 1f

        // The buttons follow the media's bottom edge, which ends up higher by half the media
        // height when the media is drawn at half size.
        playButtonTravel = imageTravel - imageOrVideoWrapper.height * 0.5f
    }


    /**
     * Measures in a fixed order: corner controls, title, footer, then media in the height left,
     * then an excerpt trimmed to whole lines. contentHeight2 accumulates the height used so far.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val justHeightSpec = maxHeight?.let {
            MeasureSpec.makeMeasureSpec(it, MeasureSpec.AT_MOST)
        } ?: heightMeasureSpec
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(justHeightSpec)

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom

        // The choices container and the video buttons are measured without counting any used
        // space.
        measureChildWithoutUsed(choicesContainer, widthMeasureSpec, justHeightSpec)
        measureChildWithMargins(muteButton, widthMeasureSpec, widthMeasureSpec, justHeightSpec, 0)
        measureChildWithMargins(playButton, widthMeasureSpec, widthMeasureSpec, justHeightSpec, 0)

        measureChildWithMargins(titleView, widthMeasureSpec, 0, justHeightSpec, 0)
        var contentHeight2 = getHeightWithMargins(titleView)
        // The footer items are measured with the title's height counted as already used.
        measureChildWithMargins(publisherLogoContainer, widthMeasureSpec, 0, justHeightSpec, contentHeight2)
        measureChildWithMargins(callToActionView, widthMeasureSpec, 0, justHeightSpec, contentHeight2)
        measureChildWithMargins(overflowButton, widthMeasureSpec, 0, justHeightSpec, contentHeight2)

        // These footer height formulas must match the ones in onLayout, or the footer will overlap
        // the content above it.
        val footerHeight = if (sponsoredSlugOnTop) {
            measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, justHeightSpec, contentHeight2)
            contentHeight2 += getHeightWithMargins(promotedTextView)

            // The advertiser gets the width left after the overflow button, logo and
            // call-to-action that share its footer row.
            val advertiserWidthConstraint = getWidthWithMargins(overflowButton) +
                    (getWidthWithMargins(publisherLogoContainer) + getWidthWithMargins(callToActionView))
            measureChildWithMargins(advertiserView, widthMeasureSpec, advertiserWidthConstraint, justHeightSpec, contentHeight2)
            maxOf(getHeightWithMargins(publisherLogoContainer), getHeightWithMargins(advertiserView),
                    getHeightWithMargins(callToActionView), getHeightWithMargins(overflowButton))
        } else {
            val advertiserWidthConstraint = getWidthWithMargins(overflowButton) +
                    (getWidthWithMargins(publisherLogoContainer) + getWidthWithMargins(callToActionView))
            measureChildWithMargins(advertiserView, widthMeasureSpec, advertiserWidthConstraint, justHeightSpec, contentHeight2)
            measureChildWithMargins(promotedTextView, widthMeasureSpec, advertiserWidthConstraint, justHeightSpec, contentHeight2)
            maxOf(getHeightWithMargins(publisherLogoContainer),
                    getHeightWithMargins(advertiserView) + getHeightWithMargins(promotedTextView),
                    getHeightWithMargins(callToActionView), getHeightWithMargins(overflowButton))
        }

        contentHeight2 += footerHeight
        // measure image / video
        var totalHeight = imageOrVideoAspectRatio.let {
            (contentWidth / it).roundToInt()
        }
        // The media height is the content width divided by the ratio, e.g. 1000 / 1.91 rounds to
        // 524; when the height is bounded it is also capped to the space left after the other
        // content and the media margins.
        if (MeasureSpec.getMode(justHeightSpec) != MeasureSpec.UNSPECIFIED) {
            val imageOrVideoParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
            totalHeight = minOf(contentHeight - contentHeight2 - imageOrVideoParams.topMargin - imageOrVideoParams.bottomMargin, totalHeight)
        }
        // Both dimensions are forced with EXACTLY, so the media view cannot choose its own size.
        imageOrVideoView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY)
        )
        contentHeight2 += getHeightWithMargins(imageOrVideoView)
        // measure excerpt
        if (MeasureSpec.getMode(justHeightSpec) == MeasureSpec.UNSPECIFIED) {
            // With an unbounded height the excerpt is measured at full size, with no line limit
            // set.
            measureChildWithoutUsed(excerptView, widthMeasureSpec, justHeightSpec)
            contentHeight2 += getHeightWithMargins(excerptView)

        } else {
            val excerptLP = excerptView.layoutParams as ViewGroup.MarginLayoutParams
            // The excerpt shows as many whole lines as fit; e.g. 130 pixels left with 40-pixel
            // lines gives 3, and fewer than 1 hides it.
            val available = contentHeight - contentHeight2 - excerptLP.topMargin - excerptLP.bottomMargin
            val linesToDisplay = available / excerptView.lineHeight
            if (linesToDisplay < 1) {
                excerptView.visibility = View.GONE
            } else {
                excerptView.maxLines = linesToDisplay
                measureChildWithMargins(excerptView, widthMeasureSpec, 0, justHeightSpec, contentHeight2)
                contentHeight2 += getHeightWithMargins(excerptView)
            }
        }
        // measure dismiss
        measureChildWithoutUsed(dismissView, widthMeasureSpec, justHeightSpec)

        // resolveSize caps the content height at the spec size in AT_MOST mode, so maxHeight is
        // respected.
        val measuredHeight = View.resolveSize(contentHeight2 + paddingTop + paddingBottom, justHeightSpec)
        // Collapsing leaves the media at half height, so the collapse point sits that far above
        // the bottom.
        _collapseDistance = measuredHeight - (imageOrVideoWrapper.measuredHeight * 0.5f).toInt()

        // Top-left pivot for the media; the call-to-action and overflow scale around their
        // bottom-right corners and the slug around its right-middle point, all for applyCollapse.
        imageOrVideoWrapper.apply {
            pivotX = 0f
            pivotY = 0f
        }

        callToActionView.apply {
            pivotX = this.width.toFloat()
            pivotY = this.height.toFloat()
        }

        overflowButton.apply {
            pivotX = this.width.toFloat()
            pivotY = this.height.toFloat()
        }

        promotedTextView.apply {
            pivotX = this.width.toFloat()
            pivotY = this.height / 2f
        }

        // The background tap area is given the card's full measured height so taps anywhere on the
        // card reach it.
        measureChildWithoutUsed(backgroundView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))

        setMeasuredDimension(width, measuredHeight)
    }
}
