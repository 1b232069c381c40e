package flipboard.gui

import android.webkit.WebView
import app.settings.ItemDisplayModeFragment
import flipboard.activities.DetailActivity
import flipboard.activities.NewsStory
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.ReaderDocument
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.await
import testing.next

/** B.md B9 (no caller in the app: shown at its entry over the item screen): the story in reader mode, closed by its reader button. */
@RunWith(RobolectricTestRunner::class)
class ReaderBottomSheetFragmentTest {
    @After
    fun defaultDisplayMode() {
        ItemDisplayModeFragment.customTabsEnabled = true
    }

    @Test
    fun readerSheetLoadsDocumentAndCloses() {
        ItemDisplayModeFragment.customTabsEnabled = false
        NewsStory.onHome().second.performClick()
        val detail = next(DetailActivity::class.java)
        val html = "<html><body><script>function loadDocument(d) { document.body.textContent = d.title; }</script></body></html>"
        val document = ReaderDocument(ReaderDocument.Payload(mapOf("title" to NewsStory.TITLE)))
        val sheet = ReaderBottomSheetFragment.newInstance(document, html, "news-1", "sstream/news", true, null)
        sheet.show(detail.supportFragmentManager, "reader")
        await { sheet.dialog?.isShowing == true }
        val page = sheet.dialog!!.findViewById<WebView>(R.id.reader_view_preview)
        assertEquals(html, shadowOf(page).lastLoadDataWithBaseURL.data)
        shadowOf(page).webViewClient.onPageFinished(page, "about:blank")
        assertTrue(shadowOf(page).lastEvaluatedJavascript.startsWith("loadDocument("))
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains(NewsStory.TITLE))
        val toolbar = sheet.dialog!!.findViewById<FLToolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(R.id.menu_reader_view_mode, 0)
        await { sheet.dialog?.isShowing != true }
    }
}
