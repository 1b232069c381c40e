/*
 * A WebViewClient that runs the default handling first and then passes each page-start and
 * page-finish URL to its listener; a null listener is skipped.
 */
package web

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class UrlCallbackClient(
    private val startedListener: ((String) -> Unit)?,
    private val finishedListener: ((String) -> Unit)?,
) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        finishedListener?.invoke(url)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        startedListener?.invoke(url)
    }
}
