/*
 * Shows a vertical list of topic boards, mixing section header rows with board rows, with the view
 * hosting its own adapter. setBoards replaces the backing list and triggers a full rebind, and the
 * adapter picks each row's type by checking whether the entry is a HeaderInfo. Board rows store
 * their TopicInfo in the item view's tag during bind, and the click listener reads it back and
 * passes it to onBoardClick. Most text colors are resolved from theme attributes once at
 * construction, while CustomBoardInfo rows resolve their own attribute on every bind.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prefs.ViewUtils
import flipboard.core.R
import flipboard.gui.FirstRowSpacingItemDecoration
import flipboard.gui.bindView
import flipboard.gui.lazyViewDimen
import flipboard.gui.lazyViewDimenPixelSizeFinder
import flipboard.gui.lazyViewString
import flipboard.gui.section.AttributionTextFormatter
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import text.StringFormatter

class BoardsRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /**
     * When null, taps on board rows are ignored.
     */
    var onBoardClick: ((TopicInfo) -> Unit)? = null

    private val boardsAdapter = BoardsAdapter()
    /**
     * Read by the adapter for the row count, the row types and binding, and replaced only through
     * setBoards.
     */
    private var boards: List<TopicInfo> = emptyList()

    private val followersFormat: String by lazyViewString(R.string.share_this_passion_format)

    private val withOneAndMoreFormat: String by lazyViewString(R.string.vertical_description_with_1_topic)
    private val withTwoAndMoreFormat: String by lazyViewString(R.string.vertical_description_with_2_topics)

    private val marginBetweenGroups by lazyViewDimenPixelSizeFinder(R.dimen.item_space_overflow)

    private val primaryTextColor = ViewUtils.resolveColorAttr(context, R.attr.textPrimary)
    private val tertiaryTextColor = ViewUtils.resolveColorAttr(context, R.attr.textTertiary)
    private val secondaryTextColor = ViewUtils.resolveColorAttr(context, R.attr.textSecondary)
    private val defaultHeaderColor by lazyViewDimen(R.color.brand_red)

    init {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        addItemDecoration(
            FirstRowSpacingItemDecoration(
                1,
                resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)
            )
        )
        overScrollMode = View.OVER_SCROLL_NEVER
        adapter = boardsAdapter
    }

    fun setBoards(boardsList: List<TopicInfo>) {
        boards = boardsList
        // No diff is computed, so every change, including an empty list, rebinds all visible rows.
        boardsAdapter.notifyDataSetChanged()
    }

    inner class BoardsAdapter : Adapter<RecyclerView.ViewHolder>() {
        private val headerViewType = 0
        private val itemViewType = 1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> holder.bind(boards[position] as HeaderInfo, position)
                is BoardItemViewHolder -> holder.bind(boards[position])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == headerViewType) {
                return HeaderViewHolder(parent)
            }
            return BoardItemViewHolder(parent)
        }

        override fun getItemCount(): Int {
            return boards.size
        }

        override fun getItemViewType(position: Int): Int {
            // For example, the list [HeaderInfo, board, board] yields the types 0, 1, 1.
            return if (boards[position] is HeaderInfo) {
                headerViewType
            } else itemViewType
        }
    }

    private inner class HeaderViewHolder internal constructor(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.board_list_header, parent, false)
        ) {
        val titleTextView: TextView by bindView(R.id.board_list_header_title)

        internal fun bind(headerInfo: HeaderInfo, position: Int) {
            val params = itemView.layoutParams as ViewGroup.MarginLayoutParams
            // The header at position 0 sits flush with the top, and a header at position 3 gets
            // marginBetweenGroups above it to separate it from the previous group.
            params.topMargin = if (position > 0) marginBetweenGroups else 0

            titleTextView.setTextColor(
                if (headerInfo.isRelatedResult) {
                    tertiaryTextColor
                } else {
                    defaultHeaderColor
                }
            )
            titleTextView.text = headerInfo.title
        }
    }

    private inner class BoardItemViewHolder internal constructor(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.board_item, parent, false)
        ) {
        val titleTextView: TextView by bindView(R.id.board_item_title)
        val subtitleTextView: TextView by bindView(R.id.board_item_subtitle)

        init {
            // The listener is set once per holder, and the board is taken from the tag, so a
            // recycled holder reports whichever board it currently shows.
            itemView.setOnClickListener { handleClick(this@BoardsRecyclerView, it) }
        }

        private fun handleClick(view: BoardsRecyclerView, v: View) {
            val onBoardClick = view.onBoardClick ?: return
            onBoardClick(v.tag as TopicInfo)
        }

        internal fun bind(board: TopicInfo) {
            // Related search results are checked first, then custom boards, which resolve their
            // own theme attribute, and every other board gets the primary color.
            val titleColor = if (board is SearchResultTopicInfo && board.isRelatedResult) {
                secondaryTextColor
            } else if (board is CustomBoardInfo) {
                ViewUtils.resolveColorAttr(context, board.colorResId)
            } else {
                primaryTextColor
            }

            titleTextView.setTextColor(titleColor)
            titleTextView.text = board.title

            val subsections: List<TopicInfo>? = board.subsections
            // The subtitle is chosen in order: custom board, then subsection titles, then follower
            // count, else null. For example, subsections [A, B, C] format A and B, [A] alone uses
            // the one-topic format, and no subsections with 0 followers gives null.
            val subtitle = if (board is CustomBoardInfo) {
                // A logged-in user sees an empty subtitle on a custom board, and a logged-out user
                // sees the create placeholder summary.
                if (FlipboardManager.instance.isLoggedIn) {
                    ""
                } else {
                    context.getString(R.string.vertical_create_placeholder_summary)
                }
            } else if (subsections != null && !subsections.isEmpty()) {
                if (subsections.size > 1) {
                    StringFormatter.format(withTwoAndMoreFormat, subsections[0].title, subsections[1].title)
                } else {
                    StringFormatter.format(withOneAndMoreFormat, subsections[0].title)
                }
            } else if (board.followers >= 1L) {
                StringFormatter.format(followersFormat, AttributionTextFormatter.formatFollowerCount(board.followers))
            } else {
                null
            }
            ViewUtils.setTextOrHide(subtitleTextView, subtitle)

            // Must be set on every bind so handleClick never reads a board left over from an
            // earlier binding.
            itemView.tag = board
        }
    }

    /**
     * Used only as a marker row in the board list, with the title copied into the inherited
     * TopicInfo field.
     */
    class HeaderInfo(title: String, val isRelatedResult: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    // colorResId is a theme attribute, resolved to a color when the item is bound
    class CustomBoardInfo(title: String, var colorResId: Int = R.attr.textPrimary) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /**
     * When isRelatedResult is true, BoardItemViewHolder gives this entry's title the secondary
     * color.
     */
    class SearchResultTopicInfo(val isRelatedResult: Boolean) : TopicInfo()
}
