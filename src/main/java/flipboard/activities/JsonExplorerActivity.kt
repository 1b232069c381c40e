/*
 * A debugging screen that lets the user browse app data as JSON. It can show a menu of targets,
 * the list of all sections, a section's feed items, or one item, a section's metadata or an item's
 * commentary as pretty-printed text. Each level starts a new instance of this same activity
 * through openActivity, which puts the section, the item and a NavigationTarget in the intent.
 * onCreate reads them back and picks a branch. JSON text is built off the main thread, after which
 * the share menu item is enabled. Observers added in onCreate are removed in onDestroy.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.bindActivityView
import flipboard.gui.lazyContextDimen
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import text.ResultObserver
import text.StringUtils
import text.toPrettyJson
import time.IntentMetadata
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JsonExplorerActivity : FlipboardActivity() {
    /**
     * Rotation follows the user's orientation setting.
     */
    override fun updateOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    /**
     * The generated getter gets an explicit JVM name, so it is not the default getToolbar.
     */
    @get:JvmName("getJsonExplorerToolbar")
    private val toolbar by bindActivityView<FLToolbar>(R.id.json_explorer_toolbar)
    private val listView by bindActivityView<ListView>(R.id.json_explorer_listview)
    private val loadingIndicator by bindActivityView<ProgressBar>(R.id.json_explorer_loading)
    private val searchView by bindActivityView<SearchView>(R.id.json_explorer_search)
    private val jsonTextView by bindActivityView<TextView>(R.id.json_explorer_json)
    /**
     * Resolved on first use and passed to highlightMatches as the span's background color.
     */
    private val searchHighlightColor by lazyContextDimen(R.color.search_highlight)
    /**
     * Stays false on list screens; only loadAndDisplayJson sets it, once the text is shown.
     */
    private var shareEnabled = false
    /**
     * Kept so onDestroy can detach sectionListener from the same section.
     */
    private var section: Section? = null
    /**
     * Set only in the SECTION branch, and only when the section had no items yet.
     */
    private var sectionListener: ResultObserver<Section, Section.UpdateField, Any?>? = null
    /**
     * Set only in the ALL_SECTIONS branch.
     */
    private var lifecycleObserver: DefaultLifecycleObserver? = null

    override fun getScreenName() = "json_explorer"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 33 and up use the typed lookup; older versions cast the untyped one. A missing or
        // mistyped extra finishes the activity and returns before any view is touched.
        val displayType = (if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("extra_display_type", NavigationTarget::class.java)
        } else {
            intent.getSerializableExtra("extra_display_type") as? NavigationTarget
        }) ?: run {
            finish()
            return
        }
        setContentView(R.layout.json_explorer)

        setupToolbar(toolbar)
        toolbar.addMenuItemClickListener { item ->
            handleShareMenuItem(item)
        }

        // The section is also stored in the field for onDestroy; it may be null, and each branch
        // that needs it checks this.
        val section = IntentMetadata.getSection(intent).also { this.section = it }
        val item = IntentMetadata.getFeedItem(intent)

        when (displayType) {
            NavigationTarget.ITEM_COMMENTARY -> {
                // A missing item throws IllegalArgumentException and so fails onCreate.
                requireNotNull(item) { "Missing item metadata" }

                toolbar.title = item.title?.let { StringUtils.toPlainText(it) } ?: getString(R.string.json_explorer_item_title_empty)

                loadAndDisplayJson(item.commentary)
                searchView.visibility = View.VISIBLE
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        return true
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        // Queries shorter than three characters, or blank ones such as "   ",
                        // leave the current highlights untouched. Longer ones rebuild the text, so
                        // each change replaces the earlier highlights.
                        if (!newText.isBlank() && newText.length >= 3) {
                            jsonTextView.text = jsonTextView.text?.let {
                                it.highlightMatches(newText, searchHighlightColor)
                            }
                        }

                        return true
                    }
                })
            }

            NavigationTarget.ITEM -> {
                requireNotNull(section) { "Missing section metadata" }

                // Without an item, this target shows the section's own metadata; the section
                // header button opens this case.
                if (item == null) {
                    loadAndDisplayJson(section.getMetadata())

                    toolbar.title = section.getTitle()
                } else {
                    // A group lists its child items instead of JSON; a null child list shows an
                    // empty list.
                    if (item.isGroup) {
                        toolbar.title = item.title
                        showItems(section, item.items ?: listOf())
                    } else {
                        toolbar.title = item.title?.let { StringUtils.toPlainText(it) } ?: getString(R.string.json_explorer_item_title_empty)

                        loadAndDisplayJson(item)
                        searchView.visibility = View.VISIBLE
                        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                            override fun onQueryTextSubmit(query: String): Boolean {
                                return true
                            }

                            override fun onQueryTextChange(newText: String): Boolean {
                                if (!newText.isBlank() && newText.length >= 3) {
                                    jsonTextView.text = jsonTextView.text?.let {
                                        it.highlightMatches(newText, searchHighlightColor)
                                    }
                                }

                                return true
                            }
                        })
                    }
                }
            }

            NavigationTarget.SECTION -> {
                requireNotNull(section) { "Missing section metadata" }

                toolbar.title = section.getTitle()

                // The button sits above the item rows as a list header and opens ITEM with a null
                // item, which is the metadata case above.
                val sectionButton = Button(this)
                with(sectionButton) {
                    setText(R.string.json_explorer_section_metadata_button_text)
                    setOnClickListener {
                        openActivity(this@JsonExplorerActivity, section, null, NavigationTarget.ITEM)
                    }
                }
                listView.addHeaderView(sectionButton)

                section.getItems().let { items ->
                    if (items.isEmpty()) {
                        // With no items yet, a spinner shows while the section is refreshed. The
                        // observer ignores every update except END_UPDATE, then hops to the main
                        // thread to hide the spinner and list the fresh items. Each END_UPDATE
                        // replaces the adapter again.
                        loadingIndicator.visibility = View.VISIBLE

                        sectionListener = object : ResultObserver<Section, Section.UpdateField, Any?> {
                            override fun onUpdate(updatedSection: Section, updateType: Section.UpdateField, value: Any?) {
                                if (updateType == Section.UpdateField.END_UPDATE) {
                                    FlipboardManager.instance.runFunctionOnMainThread {
                                        loadingIndicator.visibility = View.GONE
                                        showItems(section, section.getItems())
                                    }
                                }
                            }
                        }.also {
                            section.addObserver(it)
                        }

                        FeedUpdater.refreshSection(section, true, false)
                    } else {
                        showItems(section, items)
                    }
                }
            }

            NavigationTarget.ALL_SECTIONS -> {
                toolbar.setTitle(R.string.json_explorer)

                // Tapping a section row opens the SECTION view for that section.
                FlipboardManager.instance.sections.let { sections ->
                    val adapter = SectionCardAdapter(sections)

                    listView.adapter = adapter
                    listView.setOnItemClickListener { parent, view, position, id ->
                        openActivity(this@JsonExplorerActivity, adapter.getItem(position), null, NavigationTarget.SECTION)
                    }

                    // The observer is stored in a field so that onDestroy can remove it from the
                    // lifecycle.
                    val lifecycleObserver = object : DefaultLifecycleObserver {
                        override fun onDestroy(owner: LifecycleOwner) {
                            adapter.notifyDataSetChanged()
                        }
                    }

                    lifecycle.addObserver(lifecycleObserver)
                    this.lifecycleObserver = lifecycleObserver
                }
            }

            NavigationTarget.TOP -> {
                requireNotNull(section) { "Missing section metadata" }
                requireNotNull(item) { "Missing item metadata" }

                toolbar.setTitle(R.string.json_explorer)

                // For example, an item whose commentary has profileMetrics but no global gets four
                // rows, ending with ITEM_COMMENTARY. Tapping a row passes the current section and
                // item along with the chosen target.
                listOf(
                    NavigationTarget.ALL_SECTIONS,
                    NavigationTarget.SECTION,
                    NavigationTarget.ITEM
                ).toMutableList().apply {
                    if (item.commentary.global != null || item.commentary.profileMetrics != null) {
                        add(NavigationTarget.ITEM_COMMENTARY)
                    }
                }.toList().let { displayTypes ->
                    val adapter = SectionItemAdapter(section, item, displayTypes)

                    listView.adapter = adapter
                    listView.setOnItemClickListener { parent, view, position, id ->
                        openActivity(this@JsonExplorerActivity, section, item, adapter.getItem(position))
                    }
                }
            }
        }
    }

    /**
     * The item is read through parent.getItemAtPosition, not the adapter. In the SECTION view a
     * header row sits at position 0, so position 1 maps to items[0].
     */
    private fun showItems(section: Section, items: List<FeedItem>) {
        listView.adapter = FeedItemAdapter(items)
        listView.setOnItemClickListener { parent, view, position, id ->
            val item = parent.getItemAtPosition(position) as FeedItem
            openActivity(this@JsonExplorerActivity, section, item, NavigationTarget.ITEM)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.json_explorer_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The share item is looked up with a null check, and its enabled state mirrors
        // shareEnabled.
        menu.findItem(R.id.json_explorer_menu_share)?.isEnabled = shareEnabled

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Detaching the listener stops the section from calling back into this destroyed activity. It
     * is removed from the stored section, the same one it was added to.
     */
    override fun onDestroy() {
        sectionListener?.let { listener ->
            section?.removeObserver(listener)
        }

        lifecycleObserver?.let {
            lifecycle.removeObserver(it)
        }

        lifecycleObserver = null

        super.onDestroy()
    }

    /**
     * Runs in lifecycleScope, so the work is cancelled when the activity is destroyed. It turns
     * swiping off, hides the list for good, and shows the spinner while toPrettyJson runs on
     * Dispatchers.Default. A null result shows the failure string instead.
     */
    private fun loadAndDisplayJson(`object`: Any?) {
        lifecycleScope.launch {
            swipeEnabled = false

            listView.visibility = View.GONE
            loadingIndicator.visibility = View.VISIBLE
            jsonTextView.text = withContext(Dispatchers.Default) {
                `object`.toPrettyJson()
            } ?: getString(R.string.json_explorer_json_loading_failed)
            loadingIndicator.visibility = View.GONE
            // onPrepareOptionsMenu reads this flag, so share stays disabled until text has been
            // set; the menu is prepared again to enable it.
            shareEnabled = true
            invalidateOptionsMenu()
        }
    }

    /**
     * Returns false for any other menu item, so that item is left for other handling.
     */
    private fun handleShareMenuItem(item: MenuItem): Boolean {
        if (item.itemId != R.id.json_explorer_menu_share) {
            return false
        }

        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // toString drops any highlight spans, so the plain JSON text is shared.
            putExtra(Intent.EXTRA_TEXT, jsonTextView.text.toString())
        }, null))

        return true
    }

    companion object {
        /**
         * For example, with the text "Café CAFE" and the term "caf", the normalized text is "café
         * cafe" with the accent stripped, which reads "cafe cafe". Matches are found at 0 and 5,
         * so "Caf" and "CAF" get highlighted.
         */
        private fun CharSequence.highlightMatches(term: String, backgroundColor: Int): CharSequence {
            // Strip diacritics and case so the search matches plain lowercase text. Each character
            // is mapped alone and kept as it is when it doesn't map to one character (a Hangul
            // syllable, say), so indices in the normalized text stay those of this text.
            val locale = Locale.getDefault()
            // NFD splits an accented letter into its base letter plus combining marks; this
            // pattern removes those marks.
            val combiningMarks = "\\p{InCombiningDiacriticalMarks}+".toRegex()
            val normalized = map { char ->
                Normalizer.normalize(char.toString(), Normalizer.Form.NFD)
                    .replace(combiningMarks, "")
                    .lowercase(locale).singleOrNull() ?: char
            }.joinToString("")
            // Only the term's case is folded; accents in the term are kept. A term containing "é"
            // therefore finds no match in the accent-free text.
            val searchTerm = term.lowercase(locale)

            // Seek the first matched result
            var index = normalized.indexOf(searchTerm)
            // Earlier highlights are dropped: the text is taken without its spans, and with no
            // match it is returned so.
            if (index < 0) {
                return toString()
            }

            val spannable = SpannableString(toString())

            // Loop through each matched result and highlight them
            while (index >= 0) {
                // Each search resumes after the end of the previous match, so matches never
                // overlap. For example, "aaaa" with the term "aa" highlights 0–2 and 2–4.
                spannable.setSpan(BackgroundColorSpan(backgroundColor), index, index + searchTerm.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                // Advance to the next match
                index = normalized.indexOf(searchTerm, index + searchTerm.length)
            }

            return spannable
        }

        /**
         * Every navigation step goes through here and starts a new instance of this activity. The
         * item may be null, as in the SECTION and ALL_SECTIONS targets.
         */
        private fun openActivity(context: Context, section: Section, item: FeedItem?, displayType: NavigationTarget) {
            context.startActivity(Intent(context, JsonExplorerActivity::class.java).apply {
                IntentMetadata.putSection(this, section)
                IntentMetadata.putFeedItem(this, item)
                putExtra("extra_display_type", displayType)
            })
        }
    }
}
