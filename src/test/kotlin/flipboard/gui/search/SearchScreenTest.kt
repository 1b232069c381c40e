package flipboard.gui.search

import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.viewpager.widget.ViewPager
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.SettingsPreferences
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import testing.await
import testing.next
import testing.views

/** B.md B54: typing shows the server's typeahead, a blank box the suggestions; a search fills the tabs, a tab loads more in place. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @Before
    @After
    fun forgetRecentSearches() { SettingsPreferences.settingsPrefs.edit().remove("recent_search_suggestions").commit() }

    @Test
    fun typeaheadThenTabbedResultsThenMore() {
        SearchPhoneActivity.start(Robolectric.buildActivity(FlipboardActivity::class.java).setup().get(), null)
        val search = next(SearchPhoneActivity::class.java)
        val input = search.findViewById<EditText>(R.id.search_view_input)
        val pages = search.findViewById<ViewFlipper>(R.id.search_view_result_view_flipper)
        val shown = { views(pages.currentView).filterIsInstance<TextView>().map { it.text.toString() } }
        input.setText("trav")
        await { pages.displayedChild == SearchController.SearchPage.TYPEAHEAD.index && "Travel" in shown() }
        // A blank box goes back to the suggestions, with no request.
        input.setText("  ")
        await { pages.displayedChild == SearchController.SearchPage.SUGGESTIONS.index }

        input.setText("e")
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        await { pages.displayedChild == SearchController.SearchPage.SEARCH_RESULTS.index }
        val tabs = search.findViewById<ViewPager>(R.id.search_result_tab_view_pager)
        val results = tabs.adapter as SearchResultsPagerAdapter
        val topics = results.positionForCategory("topic")
        // The server sends three topics a page and a link to the next; the Topics tab loads the next page in place.
        assertEquals(3, results.pageItems[topics].count { it is FlipboardResultItem })
        tabs.currentItem = topics
        await { results.pageItems[topics].count { it is FlipboardResultItem } == 6 }
        assertEquals("[\"e\"]", SettingsPreferences.settingsPrefs.getString("recent_search_suggestions", null))
        // Back in the suggestions, the recent search shows under its header, whose Clear link forgets it.
        input.setText("")
        await { pages.displayedChild == SearchController.SearchPage.SUGGESTIONS.index && "e" in shown() }
        val clear = views(pages.currentView).single { it.id == R.id.search_suggested_header_clear_text && it.isShown } as TextView
        assertEquals("Clear", clear.text.toString())
        clear.performClick()
        await { "e" !in shown() }
    }
}
