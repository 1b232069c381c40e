package flipboard.activities

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.ProgressBar
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.service.ConfigLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.await
import testing.next
import testing.tap

/** A.md A3: About -> Terms of use shows the terms page in the app's web page screen; a failed load empties its progress bar. */
@RunWith(RobolectricTestRunner::class)
class WebPageFragmentTest {
    @Test
    fun termsOfUseShowInWebPage() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        tap(about.findViewById<View>(R.id.about_terms_of_use))
        val page = next(GenericFragmentActivity::class.java)
        assertEquals(about.getString(R.string.about_screen_terms_of_use), page.title)
        var webView: FLWebView? = null
        await { webView = page.findViewById(R.id.generic_webview_webview); webView != null }
        val terms = ConfigLoader.getConfig().termsOfUseURLString
        assertEquals(terms, shadowOf(webView).lastLoadedUrl)
        val progress = page.findViewById<ProgressBar>(R.id.generic_webview_loading_progress)
        progress.progress = 40
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(terms)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(webView).webViewClient.onReceivedError(webView!!, request, error)
        assertEquals(0, progress.progress)
        // A mailto link on the page: with no mail app on the device nothing opens, with one it gets the address to write to
        shadowOf(page.application).checkActivities(true)
        val mailto = "mailto:legal@example.com"
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView!!, mailto))
        val mailApp = ComponentName("com.example.mail", "com.example.mail.Compose")
        shadowOf(page.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(page.packageManager).addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView!!, mailto))
        val mail = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse(mailto), mail.data)
    }
}
