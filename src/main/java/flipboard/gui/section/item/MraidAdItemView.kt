/*
 * Hosts an HTML MRAID ad in an inflated MraidView, scaled down to fit its space, with a report
 * button pinned to the bottom end. bind runs once: it sizes the MraidView from the item, wires
 * native features that each track the click first, ties expand and close to a back-press listener,
 * and loads the item's script. Once loaded, a pre-embedded ad gets a WebAd helper that
 * reportImpression starts and onDetachedFromWindow releases after the impression is logged.
 * onMeasure computes the scale and scaled size that onLayout uses to center the ad.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.bindView
import flipboard.gui.lazyViewDimenPixelSizeFinder
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import activation.ActivationListener
import ads.WebAd
import ads2.VisibilityTracker
import ads2.formatFlipboardAndroidUserAgent
import ads2.getFlipboardActivity
import ads2.ActivityNavigator
import ads.reporting.AdRequestHelper as AdReportHelper
import text.ColorUtils
import text.ColorUtils.dpToPx

internal class MraidAdItemView(context: Context) : MarginAwareViewGroup(context), FeedItemView, ActivationListener, VisibilityTracker.VisibilityListener {

    /**
     * Set only in bind; getItem, reportImpression and onDetachedFromWindow throw if called first.
     */
    private lateinit var contentItem: FeedItem

    /**
     * Ad size after scaling, written by onMeasure and used by onLayout to center the ad.
     */
    private var scaledWidth = 0
    private var scaledHeight = 0
    /**
     * True when the item's size is 1 by 1; the view then drops its padding and fills its parent
     * spec.
     */
    private var isPlaceholder = false
    /**
     * Only setLightBackground changes it, and bind reads it for the background color, so it must
     * be set before bind to affect the background.
     */
    private var lightBackground = false
    private var bound = false

    // Called when the mraid view has loaded
    var onMraidViewLoaded: (() -> Unit)? = null

    /**
     * Tracker for the mraid web view, created once a pre-embedded ad has loaded
     */
    private var webViewHelper: WebAd? = null

    private val overflowSpacingDelegate = lazyViewDimenPixelSizeFinder(R.dimen.item_space_overflow)

    private fun getItemSpaceOverflow(): Int {
        return overflowSpacingDelegate.value
    }

    /* views */
    private val mraidView: MraidView by bindView<MraidView>(R.id.mraid_container)
    private val visibilityTracker = VisibilityTracker(this)

    // read once when the view is created
    private val showMoreButton = AdReportHelper.isAdReportButtonEnabled

    /**
     * Runs before moreButton's initializer, since Kotlin initializes in declaration order, so the
     * inflated layout's children come before the button. The overflow padding is zeroed again in
     * bind for placeholders.
     */
    init {
        View.inflate(context, R.layout.item_mraid_ad, this)
        setPadding(0, getItemSpaceOverflow(), 0, getItemSpaceOverflow())
    }

    /**
     * Unlike the Dfp view, its visibility is fixed here; its tint is set in bind and
     * setLightBackground.
     */
    private val moreButton = ImageView(context).also {
        if (showMoreButton) {
            it.setImageResource(R.drawable.ic_more_vert)
            it.layoutParams = MarginLayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            val padding = context.resources.getDimensionPixelSize(R.dimen.spacing_8)
            it.setPadding(padding, padding, padding, padding)
            addView(it)
        }
        it.visibility = if (showMoreButton) View.VISIBLE else View.GONE
    }

    /**
     * Runs first in every native feature callback, so the click is tracked before the browser,
     * dialer, SMS screen or video is opened.
     */
    private fun trackClicks() {
        AdManager.performNativeAdClick(
                contentItem.clickTrackingUrls,
                contentItem.flintAd,
                contentItem.getDfpNativeCustomTemplateAd(),
                "celtraTag")
    }

    /**
     * Only destroys mraidView; bound stays true, so a later bind returns early and does not load
     * the script again.
     */
    fun reloadMraid() {
        mraidView.destroy()
    }

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    /**
     * Only feeds the tracker; unlike the Dfp view it neither changes visibility nor pauses
     * anything.
     */
    override fun setActive(isActive: Boolean): Boolean {
        visibilityTracker.setViewVisible(isActive)
        return isActive
    }

    override fun reportTimeSpent(timeSpentMillis: Long) {}

    override fun getItem(): FeedItem {
        return contentItem
    }

    override fun getView(): MraidAdItemView {
        return this
    }

    override fun bind(parent: Section?, section: Section?, item: FeedItem?) {
        if (bound || item == null) {
            return
        }
        contentItem = item

        if (lightBackground) {
            setBackgroundColor(ColorUtils.getAttrColor(context, R.attr.backgroundDefault))
        }

        // The item's size is in dp and is written into the existing params in px; with no size the
        // inflated layout's params stay as they are.
        contentItem.size?.let {
            isPlaceholder = it.width == 1 && it.height == 1
            val layoutParams = mraidView.layoutParams
            layoutParams.width = dpToPx(it.width.toFloat(), context)
            layoutParams.height = dpToPx(it.height.toFloat(), context)
        }

        // Remove all padding to make the placeholder invisible (and nearly non-existent) in the section
        if (isPlaceholder) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter(::formatFlipboardAndroidUserAgent)
        mraidView.supportedFeatures = listOf(MraidView.MraidFeature.TEL, MraidView.MraidFeature.SMS)
        mraidView.mraidNativeFeatureOpenBrowser = { url ->
            trackClicks()
            AdManager.handleAdClick(getFlipboardActivity(), section, contentItem.flintAd, url)
        }
        mraidView.mraidNativeFeatureCallTel = { url ->
            trackClicks()
            val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            context.startActivity(callIntent)
        }
        mraidView.mraidNativeFeatureSendSms = { url ->
            trackClicks()
            val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            context.startActivity(smsIntent)
        }
        // The URL serves as both id and source of a new video item stamped with the current time.
        mraidView.mraidNativeFeaturePlayVideo = { url ->
            trackClicks()
            val videoItem = FeedItem()
            videoItem.id = url
            videoItem.sourceURL = url
            videoItem.type = "video"
            videoItem.dateCreated = System.currentTimeMillis()
            ActivityNavigator.openItem(context, videoItem, "layout")
        }

        // Returns true to consume back presses while expanded; the same instance is added on
        // expand and removed on close, so removal matches.
        val onBackPressedListener = FlipboardActivity.OnBackPressedListener {
            mraidView.close2()
            true
        }
        // The WebAd is created on the main thread and only for pre-embedded flint ads;
        // onMraidViewLoaded is called in every case.
        mraidView.mraidViewLoaded = {
            contentItem.flintAd?.let {
                if (it.opensdk_preembedded == true) {
                    FlipboardManager.instance.runFunctionOnMainThread {
                        webViewHelper = WebAd.create(mraidView.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.mraidViewExpanded = {
            AdManager.logSimpleAdMetric(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, false)
            getFlipboardActivity().addOnBackPressedListener(onBackPressedListener)
        }

        mraidView.mraidViewClosed = {
            AdManager.logSimpleAdMetric(contentItem.metricValues?.collapse, contentItem.flintAd, true, false)
            getFlipboardActivity().removeOnBackPressedListener(onBackPressedListener)
        }

        val isPreEmbedded = contentItem.flintAd?.opensdk_preembedded ?: false

        mraidView.loadHtmlData(contentItem.script ?: "", isPreEmbedded)
        bound = true
        // Black on a light background, white otherwise; setLightBackground applies the same rule
        // when called later.
        ColorUtils.applyColorFilter(moreButton, ColorUtils.getColor(context, if (lightBackground) R.color.black else R.color.white))
        moreButton.setOnClickListener {
            AdReportHelper.reportAd2(context, section, item, this)
        }
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    /**
     * The helper is started only the first time, while the impression is not yet logged.
     */
    override fun reportImpression() {
        val flintAd = contentItem.flintAd ?: return

        if (!flintAd.impressionLogged) {
            AdManager.logAdImpression(flintAd.impressionValue, AdManager.AdEventType.IMPRESSION, flintAd.impression_tracking_urls, flintAd, this)
            webViewHelper?.start()
        }
    }

    /**
     * Once the impression is logged, detaching pauses, releases and drops the helper. Before
     * that, it is kept so reportImpression can still start it.
     */
    override fun onDetachedFromWindow() {
        if (contentItem.flintAd?.impressionLogged == true) {
            webViewHelper?.pause()
            webViewHelper?.release()
            webViewHelper = null
        }
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val childLeft = paddingLeft
        val childTop = paddingTop
        val childRight = r - l - paddingRight
        val childBottom = b - t - paddingBottom

        // Centers the scaled size, not the native size mraidView is laid out with; the translation
        // set in onMeasure lines the two up.
        val childCenterHorizontal = childLeft + (childRight - childLeft - scaledWidth) / 2
        val childCenterVertical = childTop + (childBottom - childTop - scaledHeight) / 2
        MarginAwareViewGroup.layoutAtTop(mraidView, childCenterVertical, childCenterHorizontal, childRight, Gravity.START)
        MarginAwareViewGroup.layoutAtBottom(moreButton, childBottom, childLeft, childRight, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        // A placeholder skips scaling and is measured to fill the whole spec; its padding was
        // removed in bind.
        if (isPlaceholder) {
            scaledWidth = parentWidth
            scaledHeight = parentHeight
            mraidView.measure(makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY))
        } else {
            // Example: native 600 by 300 in 400 by 800 available gives scaleX about 0.67 and
            // scaleY about 2.67; the ad is wider than tall and 300 times 0.67, about 200, fits in
            // 800, so scaleX wins and the ad becomes about 400 by 200.
            val availableWidth = parentWidth - paddingLeft - paddingRight
            val availableHeight = parentHeight - paddingTop - paddingBottom
            val nativeWidth = mraidView.layoutParams.width
            val nativeHeight = mraidView.layoutParams.height

            val scaleX = availableWidth / nativeWidth.toFloat()
            // For a portrait or square native size scaleY is always used, then capped at 1.
            val scaleY = availableHeight / nativeHeight.toFloat()

            // choose default fit or fill by aspect ratios
            var scale = if (nativeWidth > nativeHeight && availableHeight > nativeHeight * scaleX) scaleX else scaleY
            // don't upscale for landscape or portrait layouts
            scale = Math.min(scale, 1f)

            mraidView.scaleX = scale
            mraidView.scaleY = scale
            scaledWidth = (scale * nativeWidth).toInt()
            scaledHeight = (scale * nativeHeight).toInt()
            // Scaling happens about the view's center, so shifting by half the size lost brings
            // the visible ad to the laid-out left and top: for 600 scaled to 400, translationX is
            // -100.
            mraidView.translationX = ((scaledWidth - nativeWidth) / 2.toFloat())
            mraidView.translationY = ((scaledHeight - nativeHeight) / 2.toFloat())

            // keep container size equal to native size so view transformations (scale, translation) are correct
            mraidView.measure(makeMeasureSpec(nativeWidth, MeasureSpec.EXACTLY), makeMeasureSpec(nativeHeight, MeasureSpec.EXACTLY))
        }
        // The group always takes the parent's spec sizes, whatever the modes.
        measureChildWithoutUsed(moreButton, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(parentWidth, parentHeight)
    }

    /**
     * Recolors the button right away; the background color is only applied during bind.
     */
    fun setLightBackground(value: Boolean) {
        ColorUtils.applyColorFilter(moreButton, ColorUtils.getColor(context, if (value) R.color.black else R.color.white))
        lightBackground = value
    }
}
