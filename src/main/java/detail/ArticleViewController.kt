package detail

import android.webkit.WebChromeClient
import android.webkit.WebView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLWebView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.FlipboardWebViewClient

/**
 * Shows an article in the detail screen's web view: sets up the web view's client for the item,
 * reports the loading progress, and offers the article in reader mode once the page has one.
 */
class ArticleViewController(
    private val activity: FlipboardActivity,
    webView: FLWebView,
    val section: Section?,
    private val item: FeedItem?,
    private val webPageListener: FlipboardWebViewClient.WebPageListener
) {
    /** Loading progress of the page, 0 to 100. */
    interface ProgressListener {
        fun onProgressReset()

        fun onProgressChanged(newProgress: Int)
    }

    var webView: FLWebView? = webView
        private set

    val webViewClient: FlipboardWebViewClient = FlipboardWebViewClient(activity, section?.remoteId, item)

    private var progressListener: ProgressListener? = null

    /** The URL the web view shows now, or null before anything was loaded. */
    val currentUrl: String?
        get() = webView?.url

    /**
     * Without an item, nothing is loaded until loadUrl is called.
     */
    constructor(activity: FlipboardActivity, webView: FLWebView, section: Section?, webPageListener: FlipboardWebViewClient.WebPageListener) :
        this(activity, webView, section, null, webPageListener)

    init {
        webViewClient.setListener(webPageListener)
        webView.setFlWebViewClient(webViewClient)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressListener?.onProgressChanged(newProgress)
                if (newProgress == 100) {
                    checkReaderDocument(view)
                }
            }
        }
        val url = item?.sourceURL ?: item?.openURL
        if (url != null) {
            loadUrl(url)
        }
    }

    fun loadUrl(url: String) {
        progressListener?.onProgressReset()
        webView?.loadUrl(url)
    }

    fun setProgressListener(listener: ProgressListener?) {
        progressListener = listener
    }

    /**
     * A page has a reader document when it marks its text as an article or as the main content.
     */
    private fun checkReaderDocument(view: WebView) {
        view.evaluateJavascript("!!(document.querySelector('article') || document.querySelector('main'))") { result ->
            webPageListener.onVisibilityChanged(result == "true")
        }
    }

    /**
     * Keeps only the page's article (or main content) and drops everything around it.
     */
    fun enterReaderMode() {
        webView?.evaluateJavascript(
            "(function() { var a = document.querySelector('article') || document.querySelector('main');" +
                " if (a) { document.body.innerHTML = a.outerHTML; } })()", null
        )
    }

    /**
     * Goes back in the web view's history. Returns false when there is nothing to go back to.
     */
    fun handleBackPressed(): Boolean {
        val view = webView ?: return false
        if (view.canGoBack()) {
            view.goBack()
            return true
        }
        return false
    }
}
