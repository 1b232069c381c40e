package flipboard.activities

import android.content.Intent
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.await
import testing.next
import testing.views
import time.IntentMetadata

/** A.md A18: the internal JSON explorer, which nothing in the app opens: tested at its entry. */
@RunWith(RobolectricTestRunner::class)
class DebugScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A18: from its top menu the explorer shows an item's JSON and highlights a search of 3 or more characters (a new search drops the old highlights); no display type closes it. */
    @Test
    fun jsonExplorerShowsAnItemsJson() {
        val section = FlipboardManager.instance.user.getSectionById("sstream/news")
        FeedUpdater.refreshSection(section, false, false)
        await { section.getItems().isNotEmpty() }
        val item = section.getItems().first()
        fun explorer(target: NavigationTarget?, item: FeedItem?) = Robolectric.buildActivity(JsonExplorerActivity::class.java,
            Intent(app, JsonExplorerActivity::class.java).apply {
                IntentMetadata.putSection(this, section)
                IntentMetadata.putFeedItem(this, item)
                target?.let { putExtra("extra_display_type", it) }
            }).setup().get()
        assertTrue(explorer(null, item).isFinishing)

        val top = explorer(NavigationTarget.TOP, item)
        val menu = top.findViewById<ListView>(R.id.json_explorer_listview)
        val position = (0 until menu.adapter.count).first { menu.adapter.getItem(it) == NavigationTarget.ITEM }
        menu.performItemClick(menu.adapter.getView(position, null, menu), position, position.toLong())
        val json = next(JsonExplorerActivity::class.java)
        val text = json.findViewById<TextView>(R.id.json_explorer_json)
        await { text.text.contains("\"id\": \"${item.id}\"") }
        val search = json.findViewById<SearchView>(R.id.json_explorer_search)
        search.setQuery("id", false)
        assertFalse(text.text is Spanned)
        search.setQuery(item.id, false)
        assertTrue((text.text as Spanned).getSpans(0, text.text.length, BackgroundColorSpan::class.java).isNotEmpty())
        // A query that no longer matches drops the earlier highlights
        search.setQuery("no such words", false)
        assertFalse(text.text is Spanned && (text.text as Spanned).getSpans(0, text.text.length, BackgroundColorSpan::class.java).isNotEmpty())
    }
}
