/*
 * A RecyclerView that shows topic rows, section headers, expand/collapse toggles and magazine
 * tiles, where every row comes from a TopicPickerList created in configure. Call configure first.
 * Until then topicPickerList is null, every forwarding call does nothing and the adapter reports
 * zero items. The inner adapter reads each row and its type from that list and picks a view holder
 * by type: 0 is a topic row, 1 a header, 3 a more toggle, and any other type a magazine tile.
 * Clicks on topics or tiles toggle selection in the list, store the result in the TopicInfo and
 * report the whole selected map to onSelectedTopicsChangedListener.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.gui.bindHolderView
import flipboard.gui.bindHolderViews
import flipboard.model.TopicInfo
import flipboard.util.ImageLoader
import ads.reporting.TopicGroupsState
import app.prefs.ViewUtils

class TopicPickerCloud(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    /**
     * Created with the view and handed to the TopicPickerList in configure, so the list and this
     * RecyclerView share one adapter instance.
     */
    private var topicAdapter = TopicAdapter()

    init {
        setHasFixedSize(true)
        overScrollMode = OVER_SCROLL_NEVER
    }

    var topicPickerList: TopicPickerList? = null
    /**
     * Chooses a grid or a vertical list in configure, and changes the header top padding in
     * onBindViewHolder.
     */
    private var tileMode = false
    /**
     * Read by onCreateViewHolder when it inflates type 0 rows, so it stays 0 until configure has
     * run.
     */
    var topicRowLayoutResId: Int = 0
    /**
     * Kept here instead of being handed to View, so dispatchTouchEvent can call it for every event
     * before normal dispatch.
     */
    private var onTouchListener: OnTouchListener? = null

    /**
     * A set to keep track of all the topics that has ever been shown to the user.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()

    /**
     * Listener for user selection changes.
     */
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null


    //-- Public API.


    /**
     * Reload the [flipboard.gui.board.TopicPickerList].
     */
    fun refreshTopicPicker(): Unit? {
        // Returns null when configure has not yet created the list.
        return topicPickerList?.refresh()
    }

    /**
     * Creates the [TopicPickerList] and sets up the layout manager and adapter.
     *
     * @param maxTopicRowWidth          Maximum width of a topic row, passed on to [TopicPickerList].
     * @param maxWidth                  Available width, used to pick the number of tile columns.
     * @param topicRowLayoutResId       Layout resource id for topic rows.
     * @param selectedTopicsHeaderTitle Optional header title for selected topics.
     * @param selectedMagazineHeaderTitle Optional header title for selected magazines.
     * @param tileMode                  Whether magazines are shown as tiles in a grid.
     */
    fun configure(
            maxTopicRowWidth: Int,
            maxWidth: Int,
            topicRowLayoutResId: Int,
            topicTagViewLayoutResId: Int,
            selectedTopicsHeaderTitle: Int?,
            selectedMagazineHeaderTitle: Int?,
            tileMode: Boolean,
    ) {
        this.topicRowLayoutResId = topicRowLayoutResId
        // Header title resource ids are resolved to strings here, and a null id passes a null
        // title. The row width limit is maxTopicRowWidth, not maxWidth.
        topicPickerList = TopicPickerList(
                topicAdapter,
                maxWidth = maxTopicRowWidth,
                topicRowLayoutResId = topicRowLayoutResId,
                topicTagViewLayoutResId = topicTagViewLayoutResId,
                selectedTopicsHeaderTitle = selectedTopicsHeaderTitle?.let { context.getString(it) },
                selectedMagazineHeaderTitle = selectedMagazineHeaderTitle?.let { context.getString(it) },
        )

        this.tileMode = tileMode
        // Example: with a 100px tile, maxWidth 320 gives 320 >= 300, so 3 spans. A maxWidth of 250
        // gives 2. The count never drops below two, even when two tiles do not fit.
        var spans = 3

        // Three tiles per row when they fit, otherwise two.
        val tileSize = resources.getDimensionPixelSize(R.dimen.personalize_for_you_magazine_tile_size)

        spans = if (maxWidth >= tileSize * spans) spans else 2
        layoutManager = if (tileMode) {
            GridLayoutManager(context, spans)
                    .also { it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        // Magazine tiles (type 2) take one span each. Every other row type takes
                        // all spans, so headers, topic rows and toggles each fill a full grid
                        // line.
                        override fun getSpanSize(position: Int): Int {
                            return when (adapter?.getItemViewType(position)) {
                                // magazine tile
                                2 -> 1
                                else -> spans
                            }
                        }
                    }
                }
        } else {
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
        // Set after the layout manager, so the span lookup is in place before the first layout.
        adapter = topicAdapter
    }

    fun setTopics(
            topics: List<TopicInfo>,
            magazines: List<TopicInfo>,
    ): Unit?  {
        // Topics with a null or blank title are dropped. Magazines are passed on without
        // filtering.
        return topicPickerList?.setTopics(
            topics.filter { !it.title.isNullOrBlank() },
            magazines)
    }

    fun setTopicPickerGroup(topicPickerGroup: TopicGroupsState): Unit? {
        return topicPickerList?.setTopicPickerGroup(topicPickerGroup)
    }

    fun refreshAdapter(): Unit? {
        // Rebinds every visible row, with no per-item change information.
        return adapter?.notifyDataSetChanged()
    }

    fun resetTopicPicker() {
        topicPickerList?.reset()
        // Scrolls back to the top after the reset, because the number and order of rows may have
        // changed.
        scrollToPosition(0)
    }

    fun showSearchResults(
            searchResults: List<TopicInfo>,
            topicHeaderTitle: String?,
            magazineHeaderTitle: String?,
    ) {
        // Search results replace the current rows, so the view scrolls to the first result.
        topicPickerList?.showSearchResults(searchResults, topicHeaderTitle, magazineHeaderTitle)
        scrollToPosition(0)
    }

    fun setMagazines(magazines: List<TopicInfo>): Unit? {
        return topicPickerList?.setMagazines(magazines)
    }

    /**
     * Declared as a fun interface so callers can pass a lambda.
     */
    fun interface OnSelectedTopicsChangedListener {
        /**
         * @param currentSelectedTopics Current selected topic map (topic remote id as key, topic info as
         * value).
         * @param topicInfo Object info of the topic that just got selected or deselected.
         * @param checked True if the topic was just selected, false if it was just deselected.
         */
        fun onSelectedTopicsChanged(
                currentSelectedTopics: Map<String, TopicInfo>,
                topicInfo: TopicInfo,
                checked: Boolean,
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener's return value is ignored and super always runs, so the listener only
        // observes events and cannot consume them. It also sees events that child views go on to
        // handle.
        onTouchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun setOnTouchListener(onTouchListener: OnTouchListener) {
        // Only stores the listener, without passing it to View, so it is called from
        // dispatchTouchEvent only.
        this.onTouchListener = onTouchListener
    }

    fun setTabDisplayMode(mode: TopicPickerList.TabDisplayMode) {
        // Modes other than these two change nothing, but the view still scrolls to the top.
        when (mode) {
            TopicPickerList.TabDisplayMode.MORE_TO_FOLLOW_ONLY -> topicPickerList?.showMoreToFollowOnly()
            TopicPickerList.TabDisplayMode.FOLLOWING_ONLY -> topicPickerList?.showFollowingOnly()
            else -> {}
        }
        scrollToPosition(0)
    }

    //-- Internal classes

    inner class TopicAdapter : Adapter<ViewHolder>() {

        /**
         * One lambda shared by every MagazineViewHolder this adapter creates.
         */
        private val onTileClickListener: (View, TopicInfo) -> Unit = { checkbox: View, info: TopicInfo ->
            onMagazineTileClicked(checkbox, info)
        }

        private fun onMagazineTileClicked(checkbox: View, info: TopicInfo) {
            // Does nothing when the list is not configured. Otherwise the toggle result is written
            // back into info before the listener runs, so the listener sees the new state. The
            // checkbox is then updated directly instead of rebinding the item.
            topicPickerList?.let { list ->
                val toggleResult = list.toggleSelection(info)
                info.isSelected = toggleResult
                onSelectedTopicsChangedListener?.onSelectedTopicsChanged(
                    list.currentSelectedTopics(),
                    info, info.isSelected)
                checkbox.isVisible = info.isSelected
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Type 2 and any unknown type fall into the else branch and inflate a magazine tile.
            return when (viewType) {
                // topic row
                0 -> {
                    LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false).run {
                        TopicRowViewHolder(this, onRowClickListener)
                    }
                }
                // header row
                1 -> {
                    LayoutInflater.from(parent.context).inflate(R.layout.board_related_topic_row_header, parent, false).run {
                        HeaderViewHolder(this)
                    }
                }
                // more toggle row
                3 -> {
                    LayoutInflater.from(parent.context).inflate(R.layout.board_related_topic_more_toggle, parent, false).run {
                        MoreToggleViewHolder(this)
                    }
                }
                else -> {
                    LayoutInflater.from(parent.context).inflate(R.layout.board_related_magazine_item, parent, false).run {
                        MagazineViewHolder(this, onTileClickListener)
                    }
                }
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Skips binding when the list is not configured. getItemCount is 0 in that case
            // anyway.
            val rowList = topicPickerList ?: return
            when (getItemViewType(position)) {
                0 -> {
                    holder as TopicRowViewHolder
                    // Each cast assumes the row at this position matches the type it reported. A
                    // mismatch throws ClassCastException.
                    val row = rowList.rows[position] as TopicPickerList.TopicRow
                    holder.bindTopicRow(row)
                }
                1 -> {
                    holder as HeaderViewHolder
                    val row = rowList.rows[position] as TopicPickerList.HeaderRow
                    with(holder) {
                        headerRowTextView.text = row.title
                        // Top padding: the first row in tile mode gets spacing_24, other rows in
                        // tile mode get spacing_12, the first row in list mode gets spacing_10,
                        // and all other rows get spacing_32.
                        applyHeaderPadding(
                             if (tileMode && position == 0) R.dimen.spacing_24 else {
                                 if (tileMode) R.dimen.spacing_12 else {
                                     if (position == 0) R.dimen.spacing_10 else R.dimen.spacing_32
                                 }
                            }
                        )
                    }
                }
                3 -> {
                    holder as MoreToggleViewHolder
                    val row = rowList.rows[position] as TopicPickerList.MoreToggleRow
                    holder.bind(row)
                }
                else -> {
                    holder as MagazineViewHolder
                    val tile = rowList.rows[position] as TopicPickerList.MagazineTile
                    holder.bind(tile)
                }
            }
        }

        override fun getItemCount(): Int {
            // Zero rows when the list is not configured.
            return topicPickerList?.rows?.size ?: 0
        }

        override fun getItemViewType(position: Int): Int {
            // Defaults to type 0 (topic row) when the list is missing or the row is null.
            return topicPickerList?.rows?.get(position)?.type ?: 0
        }

        /**
         * Finds the topic through view.tag, which bindTopicRow sets. The cast fails if a tag view
         * is clicked before it has been bound. The view's selected state is updated in place
         * instead of rebinding the row.
         */
        private var onRowClickListener = OnClickListener { view: View ->
            // Toggle the clicked topic's selection and notify the listener.
            val list = topicPickerList ?: return@OnClickListener
            val info = view.tag as TopicInfo
            info.isSelected = list.toggleSelection(info)
            onSelectedTopicsChangedListener?.onSelectedTopicsChanged(
                list.currentSelectedTopics(),
                info,
                info.isSelected
            )
            view.isSelected = info.isSelected
        }
    }

    inner class TopicRowViewHolder(
            itemView: View,
            onClickListener: OnClickListener,
    ): RecyclerView.ViewHolder(itemView) {
        /**
         * A row shows at most four topics. Any topics beyond the fourth in a TopicRow are never
         * displayed.
         */
        private val topicTagViews: List<TopicTagView> by bindHolderViews(
                R.id.topic_1,
                R.id.topic_2,
                R.id.topic_3,
                R.id.topic_4
        )

        init {
            // The click listener is set once per holder. The topic it acts on comes from each
            // view's tag at click time, so recycling the holder needs no new listener.
            topicTagViews.forEach {
                it.setOnClickListener(onClickListener)
                it.touchScalingEnabled = true
            }
        }

        fun bindTopicRow(topicRow: TopicPickerList.TopicRow) {
            // Show topic names in the row and hide the topic tags that have no topic to show.
            topicTagViews.forEachIndexed() { tagIndex, view  ->
                if (tagIndex < topicRow.topics.size) {
                    val topicInfo = topicRow.topics[tagIndex]
                    // Runs on every bind, including rebinds after scrolling. Duplicates collapse
                    // because the set keeps each id once.
                    shownTopicsSet.add(topicInfo.remoteid)

                    view.tag = topicInfo
                    with(view) {
                        setTopicText(topicInfo.title)
                        isSelected = topicInfo.isSelected
                        isVisible = true
                    }
                } else {
                    view.isVisible = false
                }
            }
        }
    }

    inner class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val headerRowTextView: TextView by bindHolderView(R.id.board_related_topic_row_header)

        /**
         * Only the top padding changes. The other three sides keep the layout's values. This is
         * reapplied on every bind because a recycled header can move between the first position
         * and later ones.
         */
        fun applyHeaderPadding(@DimenRes paddingTopResId: Int) {
            headerRowTextView.setPadding(
                headerRowTextView.paddingLeft,
                resources.getDimensionPixelSize(paddingTopResId),
                headerRowTextView.paddingRight,
                headerRowTextView.paddingBottom
            )
        }
    }

    inner class MagazineViewHolder(
        itemView: View,
        private val onTileClickListener: (View, TopicInfo) -> Unit
    ): RecyclerView.ViewHolder(itemView) {
        private val thumbnail: ImageView by bindHolderView(R.id.board_related_magazine_thumbnail)
        private val title: TextView by bindHolderView(R.id.board_related_magazine_title)
        private val byLine: TextView by bindHolderView(R.id.board_related_magazine_by)
        private val checkbox: ImageView by bindHolderView(R.id.board_related_magazine_checkbox)
        private val followers: TextView by bindHolderView(R.id.board_related_magazine_followers)

        fun bind(tile: TopicPickerList.MagazineTile) {
            val info = tile.info

            // Set on every bind so a recycled holder acts on the tile it now shows, not on an
            // earlier one.
            itemView.setOnClickListener { onTileClicked(checkbox, info) }

            title.text = tile.info.title

            // Without an author the byline is set to an empty string, not hidden.
            byLine.text = if (!tile.info.author.isNullOrEmpty()) {
                itemView.context.getString(R.string.toc_magazine_byline_lowercase, tile.info.author)
            } else ""

            // Passes null when there is no formatted follower count, and the formatted text
            // otherwise.
            ViewUtils.setTextOrGone(followers, if (!tile.info.followersFormatted.isNullOrEmpty()) {
                itemView.context.getString(R.string.follower_header_view_placeholder_format, tile.info.followersFormatted)
            } else null)

            // Uses the enclosing RecyclerView's context, since this is an inner class.
            ImageLoader.create(context).load(tile.info.tileImage) .into(thumbnail)

            // Selection is shown only through the checkbox being visible. The tile itself is not
            // marked selected.
            checkbox.isVisible = tile.info.isSelected
        }

        private fun onTileClicked(checkbox: View, info: TopicInfo) {
            onTileClickListener.invoke(checkbox, info)
        }
    }

    inner class MoreToggleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val textView: TextView by bindHolderView(R.id.board_related_topic_more_toggle)

        fun bind(item: TopicPickerList.MoreToggleRow) {
            with(itemView.context) {
                // Collapse icon when expanded, expand icon otherwise.
                val drawable = if (item.isExpanded) {
                    R.drawable.ic_expand_less_small
                } else {
                    R.drawable.ic_expand_more_small
                }
                with(textView) {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ViewUtils.drawableFor(itemView.context, drawable), null)
                    // Text choice: expanded shows "show less". A topic toggle with hasFollowed
                    // true shows the followed count. Any other topic toggle shows "more topics". A
                    // magazine toggle with hasFollowed true shows the followed magazine count.
                    // Everything else, including unknown content types, shows "more magazines".
                    // The comparison with true also treats a null hasFollowed as false.
                    text = if (item.isExpanded) getString(R.string.tune_show_less) else {
                        when {
                            item.contentType == "topic" && item.hasFollowed == true -> {
                                getString(R.string.view_all_number_followed_topics, item.count.toString())
                            }
                            item.contentType == "topic" -> getString(R.string.more_topics)
                            item.contentType == "magazine" && item.hasFollowed == true -> {
                                getString(R.string.view_all_number_followed_magazines, item.count.toString())
                            }
                            else -> getString(R.string.more_magazines)
                        }
                    }
                }

                // Rebound each time so a recycled toggle expands the group of its current row.
                itemView.setOnClickListener { onToggleClicked(item, this@TopicPickerCloud) }
            }
        }

        private fun onToggleClicked(item: TopicPickerList.MoreToggleRow, cloud: TopicPickerCloud) {
            // Any contentType other than "topic" expands magazines. The group is identified by its
            // groupTitle.
            if (item.contentType == "topic") {
                cloud.topicPickerList?.expandTopics(item.groupTitle)
            } else {
                cloud.topicPickerList?.expandMagazines(item.groupTitle)
            }
        }
    }
}
