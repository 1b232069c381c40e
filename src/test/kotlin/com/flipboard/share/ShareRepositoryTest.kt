package com.flipboard.share

import android.content.Intent
import dagger.hilt.android.EntryPointAccessors
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.CoreActionSource
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.SectionNavParams
import flipboard.model.FeedItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.StandIn
import testing.await
import testing.item
import testing.loadedSection

/** C.md J11: sharing an item opens the share sheet with its title and a short link the server made for its page. */
@RunWith(RobolectricTestRunner::class)
class ShareRepositoryTest {
    @Test
    fun shareAnItemWithAShortLink() {
        val section = loadedSection("sstream/news")
        val item = section.item("news-1")
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val from = SectionNavParams(host, section, "feed")

        // An item with no page to link to: an error, no share sheet.
        FeedActionsHandler.share2(from, CoreActionSource.ItemSource(FeedItem("post").apply { id = "bare"; title = "Bare" }))
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(host.getString(flipboard.core.R.string.share_error_title), ShadowToast.getTextOfLatestToast())

        // The item share button's path (FeedActionsHandler.share2), here waited for: the app's share service.
        runBlocking { EntryPointAccessors.fromApplication(host, FeedActionsHandler.ShareProvider::class.java).getShareService().share(host, item, section, "feed", false) }
        val chooser = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("City council approves new riverside park"))
        val link = Regex("${Regex.escape(StandIn.server.baseUrl)}s/\\w+").find(text)!!.value
        val store = StandIn.server.store
        assertEquals(item.sourceURL, synchronized(store) { store.uploads["short-" + link.substringAfterLast('/')]?.let { String(it) } })
    }
}
