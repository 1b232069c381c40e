/*
 * A Compose wrapper that creates a platform WebView once, with JavaScript, zoom, wide viewport and
 * multiple-window support turned on. It routes page start and finish URLs through
 * UrlCallbackClient and then passes the view to the caller for further setup.
 */
package web

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WebView(
    urlToLoad: String,
    modifier: Modifier = Modifier,
    onWebViewCreated: ((WebView) -> Unit)? = null,
    onPageStarted: ((String) -> Unit)? = null,
    onPageFinished: ((String) -> Unit)? = null,
) {
    // AndroidView runs update after creation and again on recomposition, so each run calls loadUrl
    // with the current urlToLoad.
    AndroidView(
        factory = { context ->
            WebView(context)
                .apply {
                    with(settings) {
                        javaScriptEnabled = true
                        javaScriptCanOpenWindowsAutomatically = true
                        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
                        builtInZoomControls = true
                        setSupportZoom(true)
                        displayZoomControls = false
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        setSupportMultipleWindows(true)
                    }
                    webViewClient = UrlCallbackClient(onPageStarted, onPageFinished)
                    // Runs after the settings and client above are applied, so a client or setting
                    // set here is kept.
                    onWebViewCreated?.invoke(this)
                }
        },
        modifier = modifier,
        update = { it.loadUrl(urlToLoad) },
    )
}
