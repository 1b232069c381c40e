package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import ads.reporting.TopicGroupsState
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

/**
 * The rows of a [TopicPickerCloud]: topics packed into rows that fit [maxWidth], magazines as
 * tiles, headers and "more" toggles. Every change rebuilds [rows] and tells [adapter].
 */
class TopicPickerList(
        private val adapter: RecyclerView.Adapter<*>,
        private val maxWidth: Int,
        topicRowLayoutResId: Int,
        topicTagViewLayoutResId: Int,
        private val selectedTopicsHeaderTitle: String?,
        private val selectedMagazineHeaderTitle: String?,
) {
    enum class TabDisplayMode {
        ALL,
        MORE_TO_FOLLOW_ONLY,
        FOLLOWING_ONLY
    }

    /** A row of the cloud; [type] is its view type in the cloud's adapter. */
    sealed class Row(val type: Int)

    class TopicRow(val topics: List<TopicInfo>) : Row(TYPE_TOPIC_ROW)

    class HeaderRow(val title: String?) : Row(TYPE_HEADER)

    class MagazineTile(val info: TopicInfo) : Row(TYPE_MAGAZINE_TILE)

    class MoreToggleRow(
            val contentType: String,
            val groupTitle: String?,
            val count: Int,
            val hasFollowed: Boolean?,
            val isExpanded: Boolean,
    ) : Row(TYPE_MORE_TOGGLE)

    var rows: List<Row> = emptyList()
        private set

    /** A tag like the ones in a topic row, measured to find how many topics fit in a row; inflated against a parent so it has the margin params that are measured. */
    private val measuringTagView = FlipboardManager.instance.appContext.let { context ->
        LayoutInflater.from(context).inflate(topicTagViewLayoutResId, FrameLayout(context), false) as TopicTagView
    }

    private var topics: List<TopicInfo> = emptyList()
    private var magazines: List<TopicInfo> = emptyList()
    private val selectedTopics = LinkedHashMap<String, TopicInfo>()
    private var group: TopicGroupsState? = null
    private var searchResults: List<TopicInfo>? = null
    private var searchTopicHeaderTitle: String? = null
    private var searchMagazineHeaderTitle: String? = null
    private var displayMode = TabDisplayMode.ALL

    fun setTopics(topics: List<TopicInfo>, magazines: List<TopicInfo>) {
        this.topics = topics
        this.magazines = magazines
        addSelected(topics + magazines)
        refresh()
    }

    fun setMagazines(magazines: List<TopicInfo>) {
        this.magazines = magazines
        addSelected(magazines)
        refresh()
    }

    fun setTopicPickerGroup(topicPickerGroup: TopicGroupsState) {
        group = topicPickerGroup
        addSelected(topicPickerGroup.topics + topicPickerGroup.magazines)
        refresh()
    }

    fun showSearchResults(searchResults: List<TopicInfo>, topicHeaderTitle: String?, magazineHeaderTitle: String?) {
        this.searchResults = searchResults
        searchTopicHeaderTitle = topicHeaderTitle
        searchMagazineHeaderTitle = magazineHeaderTitle
        addSelected(searchResults)
        refresh()
    }

    fun showMoreToFollowOnly() {
        displayMode = TabDisplayMode.MORE_TO_FOLLOW_ONLY
        refresh()
    }

    fun showFollowingOnly() {
        displayMode = TabDisplayMode.FOLLOWING_ONLY
        refresh()
    }

    /** Leaves search results and tab modes and collapses the groups. */
    fun reset() {
        searchResults = null
        displayMode = TabDisplayMode.ALL
        group?.let {
            it.expandedTopics = false
            it.expandedMagazines = false
        }
        refresh()
    }

    /** Selects [info] if it was not selected, otherwise deselects it; returns whether it is selected now. */
    fun toggleSelection(info: TopicInfo): Boolean {
        val selected = selectedTopics.remove(info.remoteid) == null
        if (selected) {
            selectedTopics[info.remoteid] = info
        }
        return selected
    }

    fun currentSelectedTopics(): Map<String, TopicInfo> = LinkedHashMap(selectedTopics)

    fun expandTopics(groupTitle: String?) {
        group?.takeIf { it.topicGroupTitle == groupTitle }?.let { it.expandedTopics = !it.expandedTopics }
        refresh()
    }

    fun expandMagazines(groupTitle: String?) {
        group?.takeIf { it.magazineGroupTitle == groupTitle }?.let { it.expandedMagazines = !it.expandedMagazines }
        refresh()
    }

    fun refresh() {
        rows = buildRows()
        adapter.notifyDataSetChanged()
    }

    private fun addSelected(infos: List<TopicInfo>) {
        infos.filter { it.isSelected }.forEach { selectedTopics[it.remoteid] = it }
    }

    private fun isSelected(info: TopicInfo) = selectedTopics.containsKey(info.remoteid)

    private fun buildRows(): List<Row> {
        val result = ArrayList<Row>()
        val search = searchResults
        val group = group
        when {
            search != null -> {
                addTopics(result, searchTopicHeaderTitle, search.filter { it.isTopic })
                addMagazines(result, searchMagazineHeaderTitle, search.filterNot { it.isTopic })
            }
            group != null -> {
                addGroup(result, "topic", group.topicGroupTitle, group.topics, group.expandedTopics)
                addGroup(result, "magazine", group.magazineGroupTitle, group.magazines, group.expandedMagazines)
            }
            displayMode == TabDisplayMode.FOLLOWING_ONLY -> {
                addTopics(result, selectedTopicsHeaderTitle, topics.filter { isSelected(it) })
                addMagazines(result, selectedMagazineHeaderTitle, magazines.filter { isSelected(it) })
            }
            displayMode == TabDisplayMode.MORE_TO_FOLLOW_ONLY -> {
                addTopics(result, null, topics.filterNot { isSelected(it) })
                addMagazines(result, null, magazines.filterNot { isSelected(it) })
            }
            else -> {
                addTopics(result, selectedTopicsHeaderTitle, topics.filter { isSelected(it) })
                addMagazines(result, selectedMagazineHeaderTitle, magazines.filter { isSelected(it) })
                addTopics(result, null, topics.filterNot { isSelected(it) })
                addMagazines(result, null, magazines.filterNot { isSelected(it) })
            }
        }
        return result
    }

    /** A group shows its first rows (or tiles) until expanded, with a toggle when it holds more. */
    private fun addGroup(result: MutableList<Row>, contentType: String, title: String?, infos: List<TopicInfo>, expanded: Boolean) {
        if (infos.isEmpty()) return
        val groupRows = ArrayList<Row>()
        val limit: Int
        if (contentType == "topic") {
            addTopics(groupRows, title, infos)
            limit = COLLAPSED_TOPIC_ROWS + (if (title != null) 1 else 0)
        } else {
            addMagazines(groupRows, title, infos)
            limit = COLLAPSED_MAGAZINE_TILES + (if (title != null) 1 else 0)
        }
        val hasMore = groupRows.size > limit
        result.addAll(if (hasMore && !expanded) groupRows.subList(0, limit) else groupRows)
        if (hasMore) {
            result.add(MoreToggleRow(contentType, title, infos.size, infos.all { isSelected(it) }, expanded))
        }
    }

    private fun addTopics(result: MutableList<Row>, headerTitle: String?, infos: List<TopicInfo>) {
        if (infos.isEmpty()) return
        if (headerTitle != null) result.add(HeaderRow(headerTitle))
        var row = ArrayList<TopicInfo>(MAX_TOPICS_PER_ROW)
        var usedWidth = 0
        for (info in infos) {
            measuringTagView.setTopicText(info.title)
            val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            measuringTagView.measure(unspecified, unspecified)
            val width = MarginAwareViewGroup.getMarginWidth(measuringTagView)
            // A topic that does not fit after the others starts the next row.
            if (row.isNotEmpty() && (row.size >= MAX_TOPICS_PER_ROW || usedWidth + width > maxWidth)) {
                result.add(TopicRow(row))
                row = ArrayList(MAX_TOPICS_PER_ROW)
                usedWidth = 0
            }
            row.add(info)
            usedWidth += width
        }
        result.add(TopicRow(row))
    }

    private fun addMagazines(result: MutableList<Row>, headerTitle: String?, infos: List<TopicInfo>) {
        if (infos.isEmpty()) return
        if (headerTitle != null) result.add(HeaderRow(headerTitle))
        infos.forEach { result.add(MagazineTile(it)) }
    }

    companion object {
        const val TYPE_TOPIC_ROW = 0
        const val TYPE_HEADER = 1
        const val TYPE_MAGAZINE_TILE = 2
        const val TYPE_MORE_TOGGLE = 3

        /** A topic row holds at most four tags (topic_1 .. topic_4). */
        private const val MAX_TOPICS_PER_ROW = 4
        private const val COLLAPSED_TOPIC_ROWS = 3
        private const val COLLAPSED_MAGAZINE_TILES = 6
    }
}
