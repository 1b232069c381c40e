package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.ConfigSettingHolder
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.await
import testing.startHome

/** The preroll ad request of a video (nothing in the app sets a player's ad tag yet: tested at its entry). */
@RunWith(RobolectricTestRunner::class)
class ImaAdsHelperTest {
    /**
     * D.md G4: the config's preroll tag keeps its own key-values and gains the video's length bucket, its section and
     * the section's ad targeting; the story's URL replaces the description placeholder; without GDPR consent it asks
     * for non-personalised ads.
     */
    @Test
    fun prerollAdRequestCarriesTheVideosTargeting() {
        startHome()
        await { ConfigSettingHolder.getConfigSetting().prerollVideoAdTag.isNotEmpty() }
        val news = FlipboardManager.instance.user.getSectionById("sstream/news")!!
        val video = FeedItem(FeedItem.TYPE_VIDEO).apply { sourceURL = "https://dailyledger.example/video/1"; duration = 90 }
        val uri = ImaAdsHelper.buildPrerollUri(news, video, null, null)!!
        val custParams = uri.getQueryParameter("cust_params")!!
        assertTrue(custParams, custParams.startsWith("vpos=preroll&player=feed&video_duration=s&section_id=sstream/news&"))
        assertEquals("https://dailyledger.example/video/1", uri.getQueryParameter("description_url"))
        assertEquals("1", uri.getQueryParameter("npa"))
    }
}
