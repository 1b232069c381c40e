/*
 * Shows an MRAID ad inside a padded container and scales it to fit the space it is given. setAd
 * binds one ad item. It sizes the inner MraidView from the ad's dp size, wires the native browser,
 * dial, SMS and video actions (each reports click tracking first) and loads the ad script. When a
 * pre-embedded ad finishes loading, a WebAd handle is created on the main thread. trackImpression
 * passes that handle along, and reportTimeSpent logs viewing time and then releases it. Expand and
 * close events log metrics and add or remove a back-press listener that collapses the ad.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import activation.ActivationListener
import ads.WebAd
import ads2.ActivityNavigator
import ads2.VisibilityTracker
import ads2.formatFlipboardAndroidUserAgent
import ads2.getFlipboardActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import kotlin.math.min
import text.ColorUtils

/**
 * A view that displays an MRAID-compliant ad.
 */
class MraidAdView(context: Context, private val maxHeight: Int?) : MarginAwareViewGroup(context),
    ActivationListener, VisibilityTracker.VisibilityListener {

    /**
     * Resolved from the layout inflated in init, so it must not be touched before init runs.
     */
    private val mraidView: MraidView by bindView(R.id.homescreen_mraid_ad_container)
    /**
     * setActive forwards activation state here, and this view is passed in as its listener.
     */
    private val mraidCallbacks = VisibilityTracker(this)

    /**
     * Set only by setAd. Any load, click, metric or impression callback that runs before setAd
     * would fail on this lateinit.
     */
    private lateinit var contentItem: FeedItem // Ad FeedItem
    /**
     * True only for a 1x1 ad size. Such an ad drops its padding, ignores maxHeight and fills the
     * whole measure spec.
     */
    private var isTinyAd = false
    /**
     * Inside this class these fields hide the view's own measured size. They hold the ad's size
     * after scaling, written by onMeasure and read by onLayout for centering.
     */
    private var measuredWidth = 0
    private var measuredHeight = 0

    /**
     * Makes setAd bind only the first non-null item; later calls are ignored.
     */
    private var adBound = false

    /**
     * Called on every load event, after handle creation has been posted for pre-embedded ads.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    lateinit var adManager: AdManager

    // Session for the MRAID web view, created once a pre-embedded ad has loaded
    private var webViewHandle: WebAd? = null

    init {
        View.inflate(context, R.layout.homescreen_mraid_ad_item, this)
        layoutParams = MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT)

        // setAd later sets this padding to zero for tiny ads.
        val topBottomPadding = resources.getDimensionPixelSize(R.dimen.spacing_20)
        val leftRightPadding = resources.getDimensionPixelSize(R.dimen.spacing_32)
        setPadding(
            leftRightPadding,
            topBottomPadding,
            leftRightPadding,
            topBottomPadding
        )
    }

    private fun reportClickTracking() {
        AdManager.performNativeAdClick(
            contentItem.getClickTrackingUrls(),
            contentItem.getFlintAd(),
            contentItem.getDfpNativeCustomTemplateAd(),
            "celtraTag"
        )
    }

    private val castedActivity
        get() = getFlipboardActivity(this)

    private fun openBrowser(url: String) {
        reportClickTracking()
        AdManager.handleAdClick(
            getFlipboardActivity(this),
            null,
            contentItem.getFlintAd(),
            url
        )
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
     */
    private fun callTel(url: String) {
        reportClickTracking()
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
        context.startActivity(intent)
    }

    private fun sendSms(url: String) {
        reportClickTracking()
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
        context.startActivity(intent)
    }

    /**
     * Wraps the URL in a new video FeedItem, using it as both id and source, so the usual item
     * navigation can open it.
     */
    private fun playVideo(url: String) {
        reportClickTracking()
        val feedItem = FeedItem()
        feedItem.id = url
        feedItem.sourceURL = url
        feedItem.type = "video"
        feedItem.dateCreated = System.currentTimeMillis()
        ActivityNavigator.openItem(context, feedItem, "layout")
    }

    /**
     * Returns true as the back-press listener's result.
     */
    private fun collapseMraidView(): Boolean {
        mraidView.close2()
        return true
    }

    private fun onMraidLoaded() {
        if (contentItem.getFlintAd()?.opensdk_preembedded == true) {
            // Posted to the main thread because the handle wraps the web view.
            FlipboardManager.instance.runFunctionOnMainThread {
                createWebViewHandle()
            }
        }
        onMraidViewLoaded?.invoke()
    }

    // Creates the WebAd handle for the MRAID web view
    private fun createWebViewHandle() {
        webViewHandle = WebAd.create(mraidView.webView)
    }

    private fun onMraidExpanded(backPressedListener: FlipboardActivity.OnBackPressedListener) {
        val logName = contentItem.getMetricValues()?.tap_to_expand
        AdManager.logSimpleAdMetric(logName, contentItem.getFlintAd(), true, true)
        castedActivity.addOnBackPressedListener(backPressedListener)
    }

    private fun onMraidClosed(backPressedListener: FlipboardActivity.OnBackPressedListener) {
        val logName = contentItem.getMetricValues()?.collapse
        AdManager.logSimpleAdMetric(logName, contentItem.getFlintAd(), true, true)
        castedActivity.removeOnBackPressedListener(backPressedListener)
    }

    fun resume() {
        mraidView.destroy()
    }

    /**
     * Returns the given flag unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        mraidCallbacks.setActive(active)
        return active
    }

    override fun reportTimeSpent(timeSpentMillis: Long) {
        contentItem.getAdMetricValues()?.viewed?.let {
            AdManager.logAdMetricWithValues(it, timeSpentMillis, null, null, true)
        }
        // The handle is released after time is reported, so any impression tracked later gets a
        // null handle.
        webViewHandle?.pause()
        webViewHandle?.release()
        webViewHandle = null
    }

    override fun trackImpression() {
        val ad = contentItem.getFlintAd()
        // Ads with no flint ad record no impression.
        if (ad != null) {
            adManager.trackEvent(
                ad,
                ad.impression_tracking_urls,
                AdManager.AdEventType.IMPRESSION,
                webViewHandle,
                this
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Width and height leave out only the right and bottom padding. The left and top padding
        // are added back into the offsets. Example: view width 1080, side padding 32 and ad width
        // 300 give 32 + (1048 - 32 - 300) / 2 = 390, leaving 390 px on each side.
        val height = bottom - top - paddingBottom
        val width = right - left - paddingRight
        val horizontalCenter = paddingLeft + (width - paddingLeft - measuredWidth) / 2
        val verticalCenter = paddingTop + (height - paddingTop - measuredHeight) / 2
        MarginAwareViewGroup.layoutAtTop(mraidView, verticalCenter, horizontalCenter, width, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        // maxHeight caps non-tiny ads with AT_MOST, whatever the parent asked for.
        if (maxHeight != null && !isTinyAd) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        }
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)

        if (isTinyAd) {
            measuredWidth = width
            measuredHeight = height
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        } else {
            val measureWidth = width - paddingLeft - paddingRight
            val measureHeight = height - paddingTop - paddingBottom

            val mraidWidth = mraidView.layoutParams.width
            val mraidHeight = mraidView.layoutParams.height

            // Scale the ad to the available space, never above its own size
            var computedMraidScaleFactor = measureWidth.toFloat() / mraidWidth

            // If the height is bounded, the height-based factor replaces the width-based one in
            // two cases: the ad is not wider than it is tall, or the width-scaled height does not
            // fit. Example: 1000x400 space and a 300x250 ad give a width factor of 3.33, which
            // needs 833 in height, so the factor becomes 400/250 = 1.6. That is then clamped to 1.
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED &&
                (mraidWidth <= mraidHeight || !(measureHeight > mraidHeight * computedMraidScaleFactor))
            ) {
                computedMraidScaleFactor = measureHeight.toFloat() / mraidHeight
            }

            val mraidScaleFactor = min(computedMraidScaleFactor, 1f)
            mraidView.scaleX = mraidScaleFactor
            mraidView.scaleY = mraidScaleFactor

            measuredWidth = (mraidWidth * mraidScaleFactor).toInt()
            measuredHeight = (mraidHeight * mraidScaleFactor).toInt()
            // Scaling pivots on the view's center. Shifting by half the size difference moves the
            // scaled content to the view's origin. Example: 300x250 at a scale of 0.667 becomes
            // 200x166, shifted by -50 and -42.
            mraidView.translationX = (measuredWidth - mraidWidth) / 2f
            mraidView.translationY = (measuredHeight - mraidHeight) / 2f

            // The child is measured at its unscaled size; the scale only changes how it is drawn.
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(mraidWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mraidHeight, MeasureSpec.EXACTLY)
            )
            // The reported height is the scaled ad height plus padding, while the width stays at
            // the full spec width.
            height = paddingTop + measuredHeight + paddingBottom
        }
        setMeasuredDimension(width, height)
    }

    fun setAd(adItem: FeedItem?) {
        if (adBound || adItem == null) {
            return
        }

        contentItem = adItem

        val adSize = adItem.size
        if (adSize != null) {
            // If the item has no size, the layout params and isTinyAd keep their earlier values.
            isTinyAd = adSize.width == 1 && adSize.height == 1
            val params = mraidView.layoutParams
            params.width = ColorUtils.dpToPx(adSize.width, context)
            params.height = ColorUtils.dpToPx(adSize.height, context)
        }

        if (isTinyAd) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter(::formatFlipboardAndroidUserAgent)
        mraidView.supportedFeatures = (
            listOf(
                MraidView.MraidFeature.TEL,
                MraidView.MraidFeature.SMS
            )
        )

        mraidView.mraidNativeFeatureOpenBrowser = (this::openBrowser)
        mraidView.mraidNativeFeatureCallTel = (this::callTel)
        mraidView.mraidNativeFeatureSendSms = (this::sendSms)
        mraidView.mraidNativeFeaturePlayVideo = (this::playVideo)

        // The same listener instance is added on expand and removed on close, so removal matches
        // what was added.
        val backPressedListener = FlipboardActivity.OnBackPressedListener { collapseMraidView() }
        mraidView.mraidViewLoaded = (this::onMraidLoaded)
        mraidView.mraidViewExpanded = { onMraidExpanded(backPressedListener) }
        mraidView.mraidViewClosed = { onMraidClosed(backPressedListener) }

        val isPreembedded = contentItem.getFlintAd()?.opensdk_preembedded ?: false
        // A missing script loads as empty HTML. adBound is set only after loading has started.
        mraidView.loadHtmlData(contentItem.getScript() ?: "", isPreembedded)

        adBound = true
    }
}
