/*
 * Stacks a child feed item view above a horizontal RecyclerView of the item's similar stories.
 * bind builds a fresh SimilarStoriesAdapter for each item, while setChildView attaches the child
 * that measure and layout place on top. onMeasure sizes the list first and gives the child exactly
 * the remaining height. onLayout records where the list strip starts, so onInterceptTouchEvent can
 * leave drags there to the list. Activation changes are reported to the hosting activity.
 */
package flipboard.gui.section.item

import activation.ActivationListener
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.MarginAwareViewGroup
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SimilarStoriesAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import ads2.getFlipboardActivity

class RoundUpItemView(context: Context) : MarginAwareViewGroup(context), FeedItemView, ActivationListener {

    lateinit var section: Section
    lateinit var feedItem: FeedItem
    var adapter: SimilarStoriesAdapter? = null

    private val recyclerView by bindView<RecyclerView>(R.id.similar_items_recycler_view)
    /**
     * Stays null until setChildView; measure and layout pass its nullable view straight to the
     * helpers.
     */
    private var childView: FeedItemView? = null
    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    /**
     * Written by onLayout and read by onInterceptTouchEvent. Both are 0 before the first layout,
     * so until then any down or move event with non-negative coordinates is left to the children.
     */
    private var bottomOffset = 0
    private var leftEdge = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.item_round_up, this)
    }

    override fun setTopOffset(offset: Int): Boolean = false
    override fun getView() = this

    override fun onActiveChanged(active: Boolean): Boolean {
        if (active) {
            getFlipboardActivity().onItemActivated(false, false)
        } else {
            getFlipboardActivity().onItemDeactivated()
        }
        return active
    }
    override fun getItem() = feedItem

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        // A missing list becomes empty, so an adapter is still installed.
        val similarItems = item.similarItems ?: emptyList()
        adapter = SimilarStoriesAdapter(context, section, similarItems)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val itemSpace = resources.getDimensionPixelSize(R.dimen.item_space)
        // The decoration is added only once across repeated binds; adding it again would stack the
        // spacing.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(SpacingItemDecoration(itemSpace))
        }
        recyclerView.adapter = adapter
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    /**
     * Each item gets spacing on both sides, so neighbours sit twice the spacing apart: a spacing
     * of 8 gives 16 between items and 8 at each end.
     */
    class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.left = spacing
            outRect.right = spacing
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Declining to intercept down and move events inside the list strip lets the horizontal
        // list keep the gesture; other events and touches above the strip go to the default
        // handling.
        if ((ev.actionMasked == MotionEvent.ACTION_DOWN) && ev.x >= leftEdge && ev.y >= bottomOffset) {
            return false
        }
        if (ev.actionMasked == MotionEvent.ACTION_MOVE && ev.x >= leftEdge && ev.y >= bottomOffset) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val right = r - l - paddingRight
        val yPosition = layoutAtTop(childView?.view, paddingTop, left, right, Gravity.CENTER)
        layoutAtTop(recyclerView, yPosition, left, right, Gravity.CENTER)
        // Takes the strip as the bottom recyclerView.measuredHeight pixels of the view. For
        // example, height 900 with a list of 300 means touches at y 600 or more belong to the
        // list.
        bottomOffset = b - t - recyclerView.measuredHeight
        // Always 0, so the x test passes for any non-negative x.
        leftEdge = 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // Takes the full size it is offered. The list is measured first, and the child is given
        // exactly the height left over, for example 900 - 300 = 600.
        setMeasuredDimension(widthSize, heightSize)
        measureChildWithoutUsed(recyclerView, widthMeasureSpec, heightMeasureSpec)
        val usedHeight = getMarginHeight(recyclerView)
        val availableHeight = heightSize - usedHeight
        measureChildWithoutUsed(childView?.view,
                MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY)
        )
    }

    fun setChildView(childViewHolder: FeedItemView) {
        childView = childViewHolder
        addView(childView?.view)
    }

}
