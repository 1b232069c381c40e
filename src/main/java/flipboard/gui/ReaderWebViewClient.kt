/*
 * Drives the reader page: once the HTML finishes loading it serializes the document payload to
 * JSON and passes it to the page's loadDocument function. It also blocks every navigation, posting
 * each requested URL on the shared urlSubject bus instead. readerDocument must be set before the
 * page finishes.
 */
package flipboard.gui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import reactive.EventBus
import flipboard.json.JsonUtils
import flipboard.model.ReaderDocument

internal class ReaderWebViewClient(private val context: Context) : WebViewClient() {
    lateinit var readerDocument: ReaderDocument

    companion object {
        val urlSubject: EventBus<UrlEvent> = EventBus()
    }

    override fun onPageFinished(view: WebView, url: String) {
        val document = readerDocument.payload?.document
        view.evaluateJavascript("loadDocument(${JsonUtils.toJson(document)})", null)
        super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        urlSubject.post(UrlEvent(url))
        return true
    }
}
