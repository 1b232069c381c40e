package flipboard.activities

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import app.settings.ItemDisplayModeFragment
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.service.FlipboardManager
import flipboard.space.TopicSpaceController
import ads2.ArticleOpener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.await
import testing.next
import testing.tap
import testing.views

/** The story a new user taps on the phone home's News page, as the app shows it. */
object NewsStory {
    const val TITLE = "City council approves new riverside park"
    const val URL = "https://dailyledger.example/news/city-council-approves-new-riverside-park"

    /** Launcher -> home, News followed, its carousel page: the home and the story's tappable view. */
    fun onHome(): Pair<HomeCarouselActivity, View> {
        val app = RuntimeEnvironment.getApplication()
        val manager = FlipboardManager.instance
        manager.markFirstLaunchDone()
        await { manager.user.sections.isNotEmpty() }
        manager.user.follow(manager.user.getSectionById("sstream/news"), true, true, "toc", null, null)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val pager = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
        val pages = pager.adapter as HomeCarouselAdapter
        var title: View? = null
        // The page and its place are read again each time: the carousel rebuilds a page whose section the user's sections
        // replaced, and moves it when sections join before it.
        await {
            val index = (0 until pages.count).firstOrNull { pages.getSectionAt(it)?.remoteId == "sstream/news" } ?: return@await false
            if (pager.currentItem != index) pager.currentItem = index
            val page = (pages.getPageViewAt(index) as? TopicSpaceController)?.getTopicSpaceView()
            title = page?.let { views(it).firstOrNull { v -> v is TextView && v.text.toString() == TITLE } }
            title != null
        }
        var tappable = title
        while (!tappable!!.hasOnClickListeners()) tappable = tappable.parent as View
        return home to tappable
    }
}

/** A.md A4 (read an item), B.md B8 (in-app web view), D.md G3 (article web view client): a tapped story. */
@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun defaultDisplayMode() {
        ItemDisplayModeFragment.customTabsEnabled = true
    }

    /** "Open articles with" defaults to Custom tabs: the story opens there; with no browser, in the item screen. */
    @Test
    fun tappedStoryOpensInCustomTabElseItemScreen() {
        val story = NewsStory.onHome().second
        story.performClick()
        val tab = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(NewsStory.URL, tab.dataString)
        assertTrue(tab.extras!!.containsKey("android.support.customtabs.extra.SESSION"))
        shadowOf(app).checkActivities(true)
        try {
            story.performClick()
            val detail = next(DetailActivity::class.java)
            assertEquals(NewsStory.URL, shadowOf(detail.findViewById<FLWebView>(R.id.detail_content_container_web)).lastLoadedUrl)
        } finally {
            shadowOf(app).checkActivities(false)
        }
    }

    /** A4, B8: with "In-app browser" chosen, the item screen loads the article with the app's headers and shows its domain; its overflow offers the web. */
    @Test
    fun inAppBrowserShowsStoryInItemScreen() {
        ItemDisplayModeFragment.customTabsEnabled = false
        NewsStory.onHome().second.performClick()
        val detail = next(DetailActivity::class.java)
        val webView = detail.findViewById<FLWebView>(R.id.detail_content_container_web)
        val web = shadowOf(webView)
        assertEquals(NewsStory.URL, web.lastLoadedUrl)
        assertTrue(web.lastAdditionalHttpHeaders["X-Flipboard-App"]!!.isNotEmpty())
        assertTrue(web.lastAdditionalHttpHeaders.containsKey("Referer"))
        web.webViewClient.onPageStarted(webView, NewsStory.URL, null)
        assertEquals("dailyledger.example", detail.findViewById<TextView>(R.id.detail_source_domain).text.toString())
        // Its overflow offers the page on the web.
        tap(detail.findViewById(R.id.detail_action_overflow))
        val menu = views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<AdapterView<*>>().single()
        assertTrue((0 until menu.count).any { (menu.adapter.getItem(it) as MenuItem).title == app.getString(R.string.view_on_web_popover) })
        // Neither the item nor a page to show: the screen closes
        val nothing = Robolectric.buildActivity(DetailActivity::class.java, ArticleOpener.buildItemIntent(app, "no-such-item", "sstream/news", "test", false)).setup().get()
        assertTrue(nothing.isFinishing)
    }

    /** G3: a store link leaves for the store app and the screen steps back; a mail link with no mail app shows a message. */
    @Test
    fun articleWebViewHandsOnLinks() {
        ItemDisplayModeFragment.customTabsEnabled = false
        NewsStory.onHome().second.performClick()
        val detail = next(DetailActivity::class.java)
        val webView = detail.findViewById<FLWebView>(R.id.detail_content_container_web)
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:editor@dailyledger.example"))
        assertEquals(app.getString(R.string.activity_to_resolve_email_intent_not_found), ShadowToast.getTextOfLatestToast())
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=app.example"))
        assertEquals("market://details?id=app.example", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(detail.isFinishing)
    }
}
