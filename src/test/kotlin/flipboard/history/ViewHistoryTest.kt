package flipboard.history

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ads2.ArticleOpener
import app.settings.ItemDisplayModeFragment
import flipboard.activities.DetailActivity
import flipboard.activities.NewsStory
import flipboard.core.R
import flipboard.service.FlipboardManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import testing.await
import testing.next
import testing.tap
import testing.views

/** A.md V2 (the view-history store) and V1 (the view history screen). */
@RunWith(RobolectricTestRunner::class)
class ViewHistoryTest {
    private val dao get() = ViewHistoryDatabase.getDatabase().viewHistoryDao()

    private fun storedIds() = runBlocking { dao.queryHistoryWithoutSearch(Long.MAX_VALUE, false, 10) }.map { it.id }

    @After
    fun forget() {
        ItemDisplayModeFragment.customTabsEnabled = true
        Thread { ViewHistoryDatabase.getDatabase().clearAllTables() }.apply { start(); join() }
    }

    /** V2: a story read in the item screen is kept in the history; an image item is not. */
    @Test
    fun readStoryIsKeptImageIsNot() {
        ItemDisplayModeFragment.customTabsEnabled = false
        NewsStory.onHome().second.performClick()
        next(DetailActivity::class.java)
        await { "news-1" in storedIds() }
        val image = ArticleOpener.buildItemIntent(RuntimeEnvironment.getApplication(), "news-3", "sstream/news", "test", false)
        Robolectric.buildActivity(DetailActivity::class.java, image).setup()
        Thread.sleep(300)
        assertEquals(listOf("news-1"), storedIds())
    }

    /** V1: the profile tab's history button lists what was read; a search (of the title or the publisher's name) narrows it; Clear empties it. */
    @Test
    fun historyScreenListsSearchesAndClears() {
        val (home, _) = NewsStory.onHome()
        ViewHistoryHelper.createAndInsertViewHistoryItem(FlipboardManager.instance.user.getSectionById("sstream/news").findItemById("news-1"))
        await { storedIds().isNotEmpty() }
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(4).performClick()
        tap(home.findViewById(R.id.profile_page_header_history))
        val history = next(ViewHistoryActivity::class.java)
        fun titles() = views(history.window.decorView).filter { it.id == R.id.generic_item_tiny_title && it.isShown }.map { (it as TextView).text.toString() }
        await { titles() == listOf(NewsStory.TITLE) }
        history.findViewById<View>(R.id.view_history_action_bar_search_button).performClick()
        history.findViewById<TextView>(R.id.view_history_action_bar_search_edit_text).text = "no such words"
        await { history.findViewById<View>(R.id.empty_list_state_empty_state_view).isShown }
        assertEquals("No stories in your view history", history.findViewById<TextView>(R.id.empty_list_state_empty_state_view).text.toString())
        history.findViewById<TextView>(R.id.view_history_action_bar_search_edit_text).text = "riverside"
        await { titles() == listOf(NewsStory.TITLE) }
        // The publisher's name is searched too
        history.findViewById<TextView>(R.id.view_history_action_bar_search_edit_text).text = "no such words"
        await { history.findViewById<View>(R.id.empty_list_state_empty_state_view).isShown }
        history.findViewById<TextView>(R.id.view_history_action_bar_search_edit_text).text = "Daily Ledger"
        await { titles() == listOf(NewsStory.TITLE) }
        history.findViewById<View>(R.id.view_history_action_bar_clear_button).performClick()
        var dialog: AlertDialog? = null
        await { dialog = ShadowDialog.getLatestDialog() as? AlertDialog; dialog != null }
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { history.findViewById<View>(R.id.empty_list_state_empty_state_view).isShown && storedIds().isEmpty() }
    }
}
