/*
 * Builds the search-results pages, one vertical RecyclerView per tab, at tab positions fixed from
 * a config flag that adds or drops the story tab. Callers fill pageItems by position, and
 * instantiateItem gives that list to the page's SearchResultsAdapter and records the adapter for
 * adapterAt. destroyItem drops the record and pools the RecyclerView, which a later page may reuse
 * together with its attached adapter.
 */
package flipboard.gui.search

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import flipboard.core.R
import flipboard.model.SearchResultItem
import flipboard.service.ConfigSettingHolder
import text.ObjectPool
import java.util.HashMap
import flipboard.gui.search.SearchResultsAdapter as SearchResultAdapter
import java.util.Locale

class SearchResultsPagerAdapter(
        private val context: Context,
        private val seeMoreSearch: (section: String, query: String, limit: Int) -> Unit,
        private val seeMoreNavigate: (id: String) -> Unit,
        private val seeMoreSocial: (service: String, limit: Int) -> Unit,
        private val onItemClickedInTab: (category: Int, item: SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (network: String) -> Unit,
        private val reachEndOfList: () -> Unit
) : PagerAdapter() {

    companion object {
        /**
         * Read once when the companion loads, so a later config change does not move the tabs.
         */
        private val STORY_SEARCH_ENABLED =  ConfigSettingHolder.getConfigSetting().enableStorySearch
        // Every tab after the first moves one position back when story search is off
        private val BASE_POSITION = if (STORY_SEARCH_ENABLED) 0 else -1
        /**
         * With story search on, the tabs are top 0, story 1, social 2, topic 3, magazine 4 and
         * profile 5, with a count of 6. With it off, story is -1, social is 1 up to profile at 4,
         * and the count is 5. Position 0, the top tab, has no category.
         */
        private val STORY_POSITION = if (STORY_SEARCH_ENABLED) 1 else -1
        private val SOCIAL_POSITION = BASE_POSITION + 2
        private val TOPIC_POSITION = BASE_POSITION + 3
        private val MAGAZINE_POSITION = BASE_POSITION + 4
        private val PROFILE_POSITION = BASE_POSITION + 5
        private val TAB_COUNT = BASE_POSITION + 6
    }

    fun categoryAt(position: Int) = when (position) {
        STORY_POSITION -> "story"
        TOPIC_POSITION -> "topic"
        MAGAZINE_POSITION -> "magazine"
        PROFILE_POSITION -> "profile"
        SOCIAL_POSITION -> "social"
        else -> null
    }

    /**
     * Gives -1 both for an unknown category and for "story" while story search is off.
     */
    fun positionForCategory(category: String): Int {
        return when (category) {
            "story" -> STORY_POSITION
            "topic" -> TOPIC_POSITION
            "magazine" -> MAGAZINE_POSITION
            "profile" -> PROFILE_POSITION
            "social" -> SOCIAL_POSITION
            else -> -1
        }
    }

    private var viewPool = ObjectPool<Class<*>>(1, 3)
    private val adaptersByPosition = HashMap<Int, SearchResultAdapter>()
    fun adapterAt(tabPosition: Int) = adaptersByPosition[tabPosition]
    /**
     * Read only when a page is created, so changing an entry leaves an open page as it is unless
     * its adapter is updated through adapterAt.
     */
    val pageItems = MutableList(TAB_COUNT) { emptyList<SearchListItem>() }

    override fun getCount() = TAB_COUNT

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun getPageTitle(position: Int): CharSequence? {
        val category = when (position) {
            STORY_POSITION -> R.string.articles
            TOPIC_POSITION -> R.string.search_topics_tab
            MAGAZINE_POSITION -> R.string.search_magazines_tab
            PROFILE_POSITION -> R.string.search_people_tab
            SOCIAL_POSITION -> R.string.search_social_tab
            else -> R.string.search_top_tab
        }

        val title = context.resources.getString(category).uppercase(Locale.getDefault())
        return title
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Removed first so adapterAt returns null for a detached page.
        adaptersByPosition.remove(position)
        viewPool.recycle(RecyclerView::class.java, obj)
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = viewPool.obtain(RecyclerView::class.java, RecyclerView::class.java)
                ?: RecyclerView(context).apply {
                    layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    adapter = SearchResultAdapter(seeMoreSearch, seeMoreNavigate, seeMoreSocial,
                            onItemClickedInTab, onSocialMoreItemClicked, reachEndOfList)
                }

        val adapter = view.adapter as SearchResultAdapter
        adapter.setItems(pageItems[position])
        view.scrollToPosition(0)
        adaptersByPosition[position] = adapter
        container.addView(view)
        return view
    }
}
