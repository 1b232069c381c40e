/*
 * Hosts ad HTML in a WebView and exposes a script object named "FlipboardMRAIDBridge" whose calls
 * move the view between states. Each load resets to LOADING with a blank page; readiness is
 * signalled only once both the page's onPageLoaded call and a layout pass have happened, in either
 * order, after which setPageReady switches to DEFAULT and pushes placement, features, size, state
 * and position through MraidController. Expanding moves the WebView into a full-screen container
 * added to the Activity and leaves a bitmap snapshot behind; closing slides a snapshot of that
 * container out and restores DEFAULT when the animation ends. Calls, SMS, browser and video
 * requests go to replaceable lambdas that do nothing until the host sets them.
 */
package flipboard.mraid

import activation.ActivationListener
import adhtml.AdHtmlWrapper
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import flipboard.ads.AdsHelper
import flipboard.core.R
import text.ColorUtils

/**
 * View wrapping a WebView that hosts an MRAID ad. The js bridge is here, while the
 * supported MRAID functions are implemented in the MraidController.
 */
class MraidView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), ActivationListener {
    enum class ViewState(val value: String) {
        DEFAULT("default"),
        LOADING("loading"),
        EXPANDED("expanded"),
        RESIZED("resized"),
        HIDDEN("hidden")
    }

    enum class PlacementType(val value: String) {
        INLINE("inline"),
        INTERSTITIAL("interstitial")
    }

    enum class MraidFeature(val value: String) {
        SMS("sms"),
        TEL("tel"),
        INLINE_VIDEO("inlineVideo"),
        CALENDAR("calendar"),
        STORE_PICTURE("storePicture")
    }

    private inner class MraidBridge {
        /**
         * Set while the slide-out runs, so a second close from script or the close button is
         * ignored until CloseAnimationListener clears it.
         */
        var closing = false

        @JavascriptInterface
        fun useCustomClose(isCustomClose: Boolean) {
            // Read only by expand: when true no native close button is added, so it must be set
            // before expand to take effect.
            customClose = isCustomClose
        }

        @JavascriptInterface
        fun onPageLoaded() {
            // Page load and layout can arrive in either order: if layout already happened,
            // readiness is sent here; otherwise the WebView's onLayout sends it once it sees
            // pageLoaded while still LOADING.
            pageLoaded = true
            mraidViewLoaded()

            if (isLaidOut) {
                setPageReady()
            }
        }

        /**
         * Required MRAID functionality
         */
        @JavascriptInterface
        fun close() {
            ColorUtils.runOnMainThread {
                // Only an EXPANDED or RESIZED view closes; in DEFAULT or LOADING the call does
                // nothing.
                if (!closing && (state === ViewState.EXPANDED || state === ViewState.RESIZED)) {
                    closing = true
                    // Clears the snapshot expand left in this layout so the WebView can take its
                    // place again.
                    removeAllViews()
                    // keep a snapshot of the expanded content visible while it slides out
                    var bitmap = Bitmap.createBitmap(expandedContainer.width, expandedContainer.height, Bitmap.Config.RGB_565)
                    var canvas = Canvas(bitmap)
                    expandedContainer.draw(canvas)
                    // Clearing the container detaches the WebView, which must happen before
                    // addView below because a view that still has a parent cannot be added
                    // elsewhere.
                    expandedContainer.removeAllViews()
                    expandedContainer.addView(ImageView(context).apply {
                        setImageBitmap(bitmap)
                    })
                    addView(webView)

                    val slideOut = AnimationUtils.loadAnimation(context, R.anim.mraid_slide_down)
                    slideOut.setAnimationListener(CloseAnimationListener(this@MraidView, this))
                    expandedContainer.startAnimation(slideOut)
                }
            }
        }

        inner class CloseAnimationListener(private val view: MraidView,
                                           private val bridge: MraidBridge) : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            /**
             * Finishes the close only after the slide-out: drops the snapshot, detaches the
             * container from the Activity content, returns to DEFAULT, clears closing and notifies
             * the host.
             */
            override fun onAnimationEnd(animation: Animation) {
                view.expandedContainer.removeAllViews()
                val parent = view.expandedContainer.parent as ViewGroup
                parent.removeView(view.expandedContainer)
                view.state = ViewState.DEFAULT
                bridge.closing = false
                view.mraidViewClosed()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        }

        @JavascriptInterface
        fun expand() {
            ColorUtils.runOnMainThread {
                // Only a DEFAULT view expands. The state is set before the views move, so layout
                // passes caused by the move take the EXPANDED branch of the WebView's onLayout,
                // which measures its new on-screen position.
                if (state == ViewState.DEFAULT) {
                    state = ViewState.EXPANDED

                    // leave a snapshot of the webview in place while the webview moves to the expanded container
                    var bitmap = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.RGB_565)
                    var canvas = Canvas(bitmap)
                    webView.draw(canvas)
                    var imageView = ImageView(context).apply {
                        setImageBitmap(bitmap)
                    }
                    addView(imageView)
                    // The WebView must leave this layout before it can be added to
                    // expandedContainer.
                    removeView(webView)

                    expandedContainer.let {
                        it.removeAllViews()
                        it.setAnimation(
                            AnimationUtils.loadAnimation(context, R.anim.mraid_slide_up)
                        )
                        it.layoutParams = LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT)
                        it.addView(webView)
                        if (!customClose) {
                            addCloseButton(it)
                        }
                        (context as Activity).addContentView(it, LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT))
                    }
                }
            }
        }

        /**
         * Places the close button top-right with item_space margins; tapping it follows the same
         * close path as a script call.
         */
        private fun addCloseButton(parentView: ViewGroup) {
            val params = LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT)
            val padding = resources.getDimensionPixelSize(R.dimen.item_space)
            params.setMargins(padding, padding, padding, padding)
            params.addRule(ALIGN_PARENT_TOP)
            params.addRule(ALIGN_PARENT_RIGHT)
            closeButton.layoutParams = params
            closeButton.setOnClickListener { close() }
            parentView.addView(closeButton)
        }

        @JavascriptInterface
        fun open(url: String) {
            // Only "sms:" and "tel:" prefixes go to their own handlers; every other URL, whatever
            // its scheme, goes to the browser handler.
            when {
                url.startsWith("sms:") -> mraidNativeFeatureSendSms(url)
                url.startsWith("tel:") -> mraidNativeFeatureCallTel(url)
                else -> mraidNativeFeatureOpenBrowser(url)
            }
        }

        @JavascriptInterface
        fun playVideo(url: String) {
            mraidNativeFeaturePlayVideo(url)
        }
    }

    private class ScreenSize(val width: Int, val height: Int)

    /** state of the View */
    private var state = ViewState.DEFAULT
    private var previousState: ViewState? = null
    private var pageLoaded = false
    var supportedFeatures: List<MraidFeature> = emptyList()

    private val bridge = MraidBridge()
    /**
     * Created and added during construction; it registers bridge, so bridge must be initialized
     * before this line.
     */
    val webView = createWebView().also { addView(it) }

    /**
     * defaultRect is measured in screen coordinates during LOADING; currentRect copies it in
     * DEFAULT or is measured from the WebView in EXPANDED.
     */
    private var defaultRect = Rect()
    private var currentRect = Rect()

    // screen width/height in pixels
    private val displayMetrics = DisplayMetrics().apply {
        (context as Activity).windowManager.defaultDisplay.getMetrics(this)
    }
    /**
     * Starts at 0x0 and is replaced by updateScreenSize from displayMetrics, which is filled once
     * at construction.
     */
    private var screenSize = ScreenSize(0, 0)

    private val expandedContainer = RelativeLayout(context)

    private val noOpAction: () -> Unit = {}
    private val noOpStringAction: (String) -> Unit = {}
    /**
     * Host-supplied handlers; each defaults to a no-op, so an unset one silently ignores the ad's
     * request.
     */
    var mraidNativeFeatureCallTel: (String) -> Unit = noOpStringAction
    var mraidNativeFeatureOpenBrowser: (String) -> Unit = noOpStringAction
    var mraidNativeFeatureSendSms: (String) -> Unit = noOpStringAction
    var mraidNativeFeaturePlayVideo: (String) -> Unit = noOpStringAction
    var mraidViewExpanded: () -> Unit = noOpAction
    var mraidViewClosed: () -> Unit = noOpAction
    var mraidViewLoaded: () -> Unit = noOpAction

    private var customClose = false

    private val closeButton = ImageView(context).apply {
        setImageResource(R.drawable.mraid_close)
    }

    private val mraidController = MraidController(this)

    private fun setPageReady() {
        ColorUtils.runOnMainThread {
            // Runs the ready sequence once per load: after it switches to DEFAULT, later calls
            // from onPageLoaded or onLayout return early until loadBlankPage sets LOADING again.
            if (state !== ViewState.LOADING) {
                return@runOnMainThread
            }
            state = ViewState.DEFAULT

            mraidController.sendPlacementType()
            mraidController.sendSupportedFeatures()
            mraidController.sendScreenSize()
            mraidController.updateState()
            mraidController.sendMaxSize()
            mraidController.sendDefaultPosition()
            mraidController.updateCurrentPosition()
            // Sent last, so the ad has received every property before it is told it is ready.
            mraidController.sendReady()
        }
    }

    private fun loadBlankPage() {
        webView.loadUrl("about:blank")
        // Resetting pageLoaded with the state keeps the previous page's flag from marking the next
        // page ready early.
        pageLoaded = false
        state = MraidView.ViewState.LOADING
    }

    private fun createWebView(): WebView {
        return object : WebView(context) {
            override fun onLayout(p0: Boolean, p1: Int, p2: Int, p3: Int, p4: Int) {
                super.onLayout(p0, p1, p2, p3, p4)

                // While LOADING it completes readiness if the page has loaded; in EXPANDED it
                // measures the WebView on screen and calls mraidViewExpanded when updateState
                // returns true; in DEFAULT it reports the rect captured during loading.
                if (state === ViewState.LOADING) {
                    if (pageLoaded) {
                        setPageReady()
                    }
                } else if (state === ViewState.EXPANDED) {
                    currentRect = measureRect(WebView@this)
                    mraidController.updateCurrentPosition()

                    if (mraidController.updateState()) {
                        mraidViewExpanded()
                    }
                } else if (state === ViewState.DEFAULT) {
                    currentRect = Rect(defaultRect)
                    mraidController.updateCurrentPosition()
                    mraidController.updateState()
                }
                // resize state not implemented
            }

            override fun onWindowVisibilityChanged(p0: Int) {
                super.onWindowVisibilityChanged(p0)
                // Resumes the WebView when its window becomes visible and pauses it for any other
                // visibility.
                if (p0 == View.VISIBLE) {
                    onResume()
                } else {
                    onPause()
                }
            }
        }.apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            isScrollContainer = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
            isFocusableInTouchMode = true
            addJavascriptInterface(this@MraidView.bridge, "FlipboardMRAIDBridge")
            settings.javaScriptEnabled = true
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            webViewClient = object : WebViewClient() {
                // Every navigation goes to the browser handler, and returning true keeps the
                // WebView itself on the ad page.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    mraidNativeFeatureOpenBrowser(url)
                    return true
                }
            }
        }
    }

    /**
     * inject HTML/JS
     */
    fun loadHtmlData(data: String, isOmidEnabled: Boolean) {
        // Even empty data resets to a blank page in LOADING; with empty data nothing else loads,
        // so onPageLoaded is not called and the view stays LOADING.
        loadBlankPage()

        if (TextUtils.isEmpty(data)) {
            return
        }

        // The ad is wrapped first, and the OMID script is injected into the wrapped document.
        val html = if (isOmidEnabled) {
            AdsHelper.injectOmidScript(context, AdHtmlWrapper.wrap(data, context))
        } else {
            AdHtmlWrapper.wrap(data, context)
        }
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /**
     * Returns the requested flag unchanged after passing it to the WebView and the controller.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            webView.onResume()
            mraidController.onActiveChanged(true)
        } else {
            webView.onPause()
            mraidController.onActiveChanged(false)
        }
        return active
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Screen size and default position are captured only while LOADING, so defaultRect
        // reflects layout before the page becomes ready.
        if (state === ViewState.LOADING) {
            updateScreenSize()
            defaultRect = measureRect(this)
        }
    }

    /**
     * updates the webview's user agent with the value returned by the formatter
     */
    fun setUserAgentFormatter(formatter: (String) -> String) {
        webView.settings.userAgentString = formatter(webView.settings.userAgentString)
    }

    /**
     * close the ad if it's expanded
     */
    fun close2() {
        // Goes through the same path as a script close, so it does nothing unless the ad is
        // expanded.
        bridge.close()
    }

    /**
     * Detaches the expanded container from whatever parent holds it, so no full-screen overlay
     * remains, then destroys the WebView; the view cannot load again afterwards.
     */
    fun destroy() {
        (expandedContainer.parent as? ViewGroup)?.removeView(expandedContainer)
        webView.destroy()
    }

    private fun updateScreenSize() {
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        // Keeps the existing object when the dimensions have not changed.
        if (width == screenSize.width && height == screenSize.height) {
            return
        }

        screenSize = ScreenSize(width, height)
    }

    private fun measureRect(view: View): Rect {
        val width = (view.width)
        val height = (view.height)
        // getLocationOnScreen fills left and top; for example, a 300x250 view at screen (0, 400)
        // gives Rect(0, 400, 300, 650).
        IntArray(2).run {
            view.getLocationOnScreen(this)
            val left = this[0]
            val top = this[1]
            return Rect(left, top, left + width, top + height)
        }
    }
}
