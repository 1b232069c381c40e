/*
 * An action bar view that switches between a title mode, with the title, search and clear buttons
 * shown, and a search mode, with the text field shown. The search button enters search mode. The
 * back button leaves search mode through dismissSearch, and it reaches onClickBack only when
 * search was already hidden. Each text change updates the field's leading icon at once, and the
 * text goes to searchTextChangedCallback only after 500 ms without further edits. Entering and
 * leaving search mode each submit a usage event, and lastSearchStartMillis carries the entry time
 * to the exit event.
 */
package app.history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView

import com.jakewharton.rxbinding4.widget.textChanges

import flipboard.core.R
import flipboard.toolbox.usage.UsageEvent

import java.util.concurrent.TimeUnit

import app.prefs.ViewUtils
import app.prefs.ViewUtils.resolveColorAttr

import text.observeOnMain
import text.toStringObservable

class SearchActionBar(context: Context) : FrameLayout(context) {

    /** Icon shown in the search field while it is empty. */
    val searchIcon = ViewUtils.getDrawable(context, R.drawable.ic_search)

    /** Action: Back was pressed while search mode was not active. */
    var onClickBack: (() -> Unit)? = null

    /** Action: Execute a search with the current text field contents */
    var searchTextChangedCallback: ((String) -> Unit)? = null

    /** Action: Search mode was turned on or off. */
    var searchModeToggled: ((Boolean) -> Unit)? = null

    /**
     * Assigned in init from the inflated layout, so that layout must contain each of these ids.
     */
    private val backButton: View
    val searchEditText: TextView
    val clearButton: View
    val titleView: TextView
    val searchButton: View
    /**
     * Entry time of the current search mode, or -1 while search is off; setSearchMode sets it on
     * entry and resets it on exit.
     */
    private var lastSearchStartMillis = -1L

    init {
        // Inflating with this as the root attaches the layout as children, which is what lets the
        // findViewById calls below find the views.
        LayoutInflater.from(context).inflate(R.layout.view_history_action_bar, this)

        backButton = findViewById(R.id.view_history_action_bar_back_button)
        searchEditText = findViewById(R.id.view_history_action_bar_search_edit_text)
        clearButton = findViewById(R.id.view_history_action_bar_clear_button)
        titleView = findViewById(R.id.view_history_action_bar_title_view)
        searchButton = findViewById(R.id.view_history_action_bar_search_button)

        setBackgroundColor(context.resolveColorAttr(R.attr.backgroundDefault))
        elevation = context.resources.getDimension(R.dimen.elevation_shadow_height)

        searchButton.setOnClickListener {
            setSearchMode(true)
        }

        backButton.setOnClickListener {
            // Back closes search first; only when dismissSearch finds nothing to close is
            // onClickBack called.
            if (!dismissSearch()) {
                onClickBack?.invoke()
            }
        }

        // The icon updater runs before debounce, so the icon reacts to every keystroke. Debounce
        // drops each value that is followed by another within 500 ms, so typing "abc" quickly
        // yields a single callback with "abc".
        searchEditText.textChanges()
                .doOnNext(SearchIconUpdater(this))
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .toStringObservable()
                .doOnNext(SearchTextNotifier(this))
                .subscribe()

        // Returning true consumes only the search action, which just hides the keyboard; the
        // search itself comes from the debounced text stream.
        searchEditText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                ViewUtils.hideKeyboard(v)
                true
            } else {
                false
            }
        }
    }

    /**
     * searchModeToggled is notified before any visibility changes; isVisible true shows only the
     * text field, and false shows the title, search and clear buttons instead.
     */
    private fun setSearchMode(isVisible: Boolean) {
        searchModeToggled?.invoke(isVisible)
        searchEditText.visibility = if (isVisible) View.VISIBLE else View.GONE
        searchButton.visibility = if (!isVisible) View.VISIBLE else View.GONE
        clearButton.visibility = if (!isVisible) View.VISIBLE else View.GONE
        titleView.visibility = if (!isVisible) View.VISIBLE else View.GONE

        if (isVisible) {
            lastSearchStartMillis = System.currentTimeMillis()
            val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, UsageEvent.Filter.search_history)
            event.submit()
            ViewUtils.showKeyboard(searchEditText)
        } else {
            val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, UsageEvent.Filter.search_history)

            // time_spent is only sent when an entry time was recorded; for example, entering at
            // 10000 ms and leaving at 13500 ms reports 3500.
            if (lastSearchStartMillis > -1) {
                event.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - lastSearchStartMillis)
            }
            event.submit()
            // Resetting keeps a later exit without a new entry from reporting a stale duration.
            lastSearchStartMillis = -1L
        }
    }

    /**
     * Reads the field's visibility, which setSearchMode keeps in step with the mode.
     */
    fun isSearchShown(): Boolean = searchEditText.visibility == View.VISIBLE

    /**
     * Returns true only when it closed search. Clearing the text goes through the text stream, so
     * the icon comes back and, after 500 ms, the callback receives an empty string.
     */
    fun dismissSearch(): Boolean {
        if (searchEditText.visibility == View.VISIBLE) {
            setSearchMode(false)
            searchEditText.text = ""
            ViewUtils.hideKeyboard(this)
            return true
        }
        return false
    }
}
