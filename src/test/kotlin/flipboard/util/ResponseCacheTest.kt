package flipboard.util

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebResourceRequest
import app.settings.ItemDisplayModeFragment
import flipboard.activities.DetailActivity
import flipboard.activities.NewsStory
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testing.await
import testing.next

/** D.md G2 (with G3's web view client): offline, the item screen's web page gets the story's image from the app's cache. */
@RunWith(RobolectricTestRunner::class)
class ResponseCacheTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun defaultDisplayMode() {
        ItemDisplayModeFragment.customTabsEnabled = true
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun offlineArticleGetsItsImageFromTheCache() {
        ItemDisplayModeFragment.customTabsEnabled = false
        NewsStory.onHome().second.performClick()
        val detail = next(DetailActivity::class.java)
        val webView = detail.findViewById<FLWebView>(R.id.detail_content_container_web)
        val client = shadowOf(webView).webViewClient
        // The connection drops, as the system tells the app
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper()
        assertEquals(false, FlipboardManager.instance.networkManager.isOnline)
        // The story's image, as the home showed it, comes from the image cache
        val image = FlipboardManager.instance.user.getSectionById("sstream/news")!!.findItemById("news-1")!!.availableImage!!
        val urls = listOfNotNull(image.smallURL, image.mediumURL, image.largeURL, image.xlargeURL)
        var served: android.webkit.WebResourceResponse? = null
        await { served = urls.firstNotNullOfOrNull { client.shouldInterceptRequest(webView, request(it)) }; served != null }
        assertEquals("image/png", served!!.mimeType)
        assertEquals("PNG", String(served!!.data.readBytes(), 1, 3))
        // A page the app never kept is left to the web view
        assertNull(client.shouldInterceptRequest(webView, request(NewsStory.URL)))
    }
}
