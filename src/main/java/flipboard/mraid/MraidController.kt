package flipboard.mraid

import android.graphics.Rect

/**
 * The MRAID functions of an [MraidView]: it tells the ad's page (through the window.mraid API
 * that AdHtmlWrapper defines) its placement, the supported features, the sizes and positions of
 * the screen and the ad, its state and whether it is viewable. Sizes and positions are in dp.
 */
class MraidController(private val view: MraidView) {
    private var sentState: MraidView.ViewState? = null
    private var sentPosition: Rect? = null

    private val density: Float get() = view.resources.displayMetrics.density

    private fun dp(px: Int): Int = Math.round(px / density)

    private fun run(script: String) {
        view.webView.evaluateJavascript(script, null)
    }

    fun sendPlacementType() {
        run("mraid._setPlacementType('${MraidView.PlacementType.INLINE.value}')")
    }

    fun sendSupportedFeatures() {
        val list = view.supportedFeatures.joinToString(",") { "'${it.value}'" }
        run("mraid._setSupports([$list])")
    }

    fun sendScreenSize() {
        val metrics = view.resources.displayMetrics
        run("mraid._setScreenSize(${dp(metrics.widthPixels)},${dp(metrics.heightPixels)})")
    }

    /** The largest the ad can grow: the window it is shown in. */
    fun sendMaxSize() {
        val root = view.rootView
        run("mraid._setMaxSize(${dp(root.width)},${dp(root.height)})")
    }

    fun sendDefaultPosition() {
        val rect = screenRect(view)
        run("mraid._setDefaultPosition(${dp(rect.left)},${dp(rect.top)},${dp(rect.width())},${dp(rect.height())})")
    }

    /** Sends where the ad's web view is now, when that changed since it was last sent. */
    fun updateCurrentPosition() {
        val rect = screenRect(view.webView)
        if (rect == sentPosition) return
        sentPosition = rect
        run("mraid._setCurrentPosition(${dp(rect.left)},${dp(rect.top)},${dp(rect.width())},${dp(rect.height())})")
    }

    /**
     * Sends the ad's state (expanded while its web view is out of the view, else default) when it
     * changed since it was last sent; true when it was sent.
     */
    fun updateState(): Boolean {
        val state = if (view.webView.parent !== view) MraidView.ViewState.EXPANDED else MraidView.ViewState.DEFAULT
        if (state == sentState) return false
        sentState = state
        run("mraid._setState('${state.value}')")
        return true
    }

    fun sendReady() {
        run("mraid._ready()")
    }

    fun onActiveChanged(active: Boolean) {
        run("mraid._setViewable($active)")
    }

    private fun screenRect(target: android.view.View): Rect {
        val location = IntArray(2)
        target.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + target.width, location[1] + target.height)
    }
}
