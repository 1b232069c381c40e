/*
 * Hosts a RecyclerView inside a SwipeRefreshLayout and tells item views when they scroll into or
 * out of view. After init(), adapter changes, layout passes, vertical scrolls and child detaches
 * all lead to updateVisibility or the notify methods. The visibleHolders set keeps each holder
 * from being activated or deactivated twice in a row. isActive, set through setActive, decides
 * whether anything can become visible, and touches are routed through FloatingViewCoordinator.
 */
package flipboard.gui

import activation.ActivationListener as ActivatableView
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.core.R
import holders.FlipViewHolders as ActiveViews
import logging.textRecordException

/**
 * Wraps an RecyclerView to add some functionality like triggering pull to refresh, and notifying the lifecycle of
 * items being displayed/hidden.
 */
class ActivePageRecyclerViewWrapper : FrameLayout, ActivatableView {

    /**
     * Provides the SwipeRefreshLayout that wraps RecyclerView
     */
    val swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Provides the RecyclerView
     */
    val recyclerView: RecyclerView

    /**
     * Layout manager of the RecyclerView filling this.
     */
    private val layoutManager: LinearLayoutManager get() = layoutManagerLazy.value

    /**
     * Resolved once, on first use, so the LinearLayoutManager must already be set; the cast fails
     * for any other manager, and a manager swapped in later is not seen.
     */
    private val layoutManagerLazy = lazy { findLayoutManager(recyclerView) }

    /**
     * View holders currently notified as visible.
     */
    private val visibleHolders: MutableSet<RecyclerView.ViewHolder> = LinkedHashSet()

    /**
     * Mirrors the last setActive call; while false, scroll and layout passes leave holders
     * untouched, so nothing is marked visible.
     */
    private var isActive = false

    val floatingViewCoordinator: FloatingViewCoordinator

    /**
     * Receives the visible percent (0 to 100) of a floating-enabled FloatingViewHolder, only when
     * it differs from the previous value reported.
     */
    var onHeaderViewVisibilityChange: ((Int) -> Unit)? = null
    /**
     * Last percent passed to onHeaderViewVisibilityChange, shared by all floating holders and used
     * to drop repeated values.
     */
    private var lastVisiblePercent: Int = 0
    private var floatingViewTopOffset: Float = 0.0F

    /**
     * Builds the hierarchy this, then SwipeRefreshLayout, then RecyclerView; the coordinator is
     * created last because it needs the RecyclerView.
     */
    constructor(context: Context) : super(context) {
        swipeRefreshLayout = SwipeRefreshLayout(this.context)
        addView(swipeRefreshLayout)

        recyclerView = RecyclerView(this.context)
        recyclerView.id = R.id.activepage_wrapper_recyclerview_id
        swipeRefreshLayout.addView(recyclerView)
        floatingViewCoordinator = FloatingViewCoordinator(this, recyclerView)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        swipeRefreshLayout = SwipeRefreshLayout(this.context)
        addView(swipeRefreshLayout)

        recyclerView = RecyclerView(this.context)
        recyclerView.id = R.id.activepage_wrapper_recyclerview_id
        swipeRefreshLayout.addView(recyclerView)
        floatingViewCoordinator = FloatingViewCoordinator(this, recyclerView)
        // Only this constructor reads XML attributes, after the coordinator exists, because
        // reading them sets its header offset.
        readAttributes(attrs)
    }

    companion object {
        private fun findLayoutManager(recyclerView: RecyclerView): LinearLayoutManager {
            return recyclerView.layoutManager as LinearLayoutManager
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return floatingViewCoordinator.dispatchTouchEvent(ev)
    }

    /**
     * isActive is set before updateVisibility so that activating runs a pass that can mark items
     * visible; deactivating marks every item in the visible range invisible.
     */
    override fun setActive(active: Boolean): Boolean {
        isActive = active
        updateVisibility(active)
        floatingViewCoordinator.setActive(active)
        return active
    }

    /**
     * Call this after setting the RecyclerView's layout manager and adapter.
     */
    fun init() {
        // Both must exist first: the observers below read visibleViewsRange, which resolves the
        // layout manager.
        if (recyclerView.layoutManager == null || recyclerView.adapter == null) {
            throw IllegalStateException("Calling init() before setting RecyclerView's Layout Manager and Adapter")
        }

        recyclerView.adapter?.registerAdapterDataObserver(
            object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    updateVisibility(false)
                }

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                    // A change starting after the last visible position is ignored; with items 3
                    // to 7 visible, a change at position 9 is skipped.
                    if (positionStart <= visibleViewsRange.second) {
                        updateVisibility(false)
                    }
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    if (positionStart <= visibleViewsRange.second) {
                        updateVisibility(false)
                    }
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    if (positionStart <= visibleViewsRange.second) {
                        updateVisibility(false)
                    }
                }
            }
        )
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener {
            updateVisibility(true)
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy != 0) {
                    updateVisibility(true)
                }
            }
        })
        // Views leaving the window lie outside the range that updateVisibility walks, so they are
        // deactivated here.
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewDetachedFromWindow(view: View) {
                val holder = recyclerView.getChildViewHolder(view)
                notifyViewInvisible(holder)
                setVisiblePercent(holder, 0)
            }

            override fun onChildViewAttachedToWindow(view: View) {}
        })
    }

    private val visibleViewsRange: Pair<Int, Int>
        get() {
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            return Pair(first, last)
        }

    /**
     * Example: a floating holder at 75 then 75 again fires the callback once; at 75 then 0 it
     * fires twice.
     */
    private fun setVisiblePercent(viewHolder: RecyclerView.ViewHolder, visiblePercent: Int) {
        if (viewHolder is FloatingViewHolder && viewHolder.isFloatingEnabled()) {
            if (lastVisiblePercent != visiblePercent) {
                lastVisiblePercent = visiblePercent
                onHeaderViewVisibilityChange?.invoke(visiblePercent)
            }
        }
    }

    private fun notifyViewInvisible(viewHolder: RecyclerView.ViewHolder) {
        textRecordException("ActivePageRecyclerViewWrapper:notifyViewInvisible")
        // The set check makes this a no-op for holders never marked visible or already marked
        // invisible.
        if (visibleHolders.contains(viewHolder)) {
            ActiveViews.setActive(viewHolder.itemView, false)
            visibleHolders.remove(viewHolder)
        }
    }

    /**
     * Decides which elements in the visible range of the recycler view are visible, partially visible or invisible
     * and notifies them. Holders notified as visible are remembered so they can be notified when they become
     * invisible.
     *
     * @param fromScroll when false, every element in the visible range is notified as invisible
     */
    private fun updateVisibility(fromScroll: Boolean) {
        val visibleRange = visibleViewsRange
        var firstVisible = visibleRange.first
        val lastVisibleIndex = visibleRange.second
        // Either end is NO_POSITION when nothing is laid out, and then the pass does nothing.
        if (firstVisible != RecyclerView.NO_POSITION && lastVisibleIndex != RecyclerView.NO_POSITION && firstVisible <= lastVisibleIndex) {
            do {
                val child = layoutManager.findViewByPosition(firstVisible)
                if (child != null) {
                    val viewHolder = recyclerView.getChildViewHolder(child)
                    // An adapter change (fromScroll false) deactivates every holder in range and
                    // zeroes its percent, whether or not it was on screen.
                    if (!fromScroll) {
                        notifyViewInvisible(viewHolder)
                        setVisiblePercent(viewHolder, 0)
                    } else {
                        if (isActive) {
                            val rect = Rect()
                            child.getLocalVisibleRect(rect)
                            // getLocalVisibleRect gives the shown part in the child's own
                            // coordinates, so top above 0 or bottom below the height means that
                            // edge is clipped.
                            val topIsPartiallyVisible = rect.top > 0 && rect.top < child.height
                            val bottomIsPartiallyVisible =
                                rect.bottom >= 1 && rect.bottom <= child.height - 1
                            val isEntirelyVisible = rect.top == 0 && rect.bottom == child.height
                            val visiblePercent: Int
                            when {
                                topIsPartiallyVisible || bottomIsPartiallyVisible -> {
                                    // Example: a 400-pixel child clipped to top 100 and bottom 400
                                    // gives 300 * 100 / 400 = 75; clipped to bottom 250 gives 62,
                                    // as integer division rounds down.
                                    visiblePercent = rect.height() * 100 / child.height
                                }
                                isEntirelyVisible -> {
                                    visiblePercent = 100
                                }
                                else -> {
                                    visiblePercent = 0
                                }
                            }
                            // A sliver under 1 percent, such as 3 pixels of a 400-pixel child,
                            // rounds to 0 and is treated as invisible.
                            if (visiblePercent > 0) {
                                notifyViewVisible(viewHolder)
                                setVisiblePercent(viewHolder, visiblePercent)
                            } else {
                                notifyViewInvisible(viewHolder)
                                setVisiblePercent(viewHolder, 0)
                            }
                        }
                    }
                }
                firstVisible++
            } while (firstVisible - 1 != lastVisibleIndex)
        }
    }

    private fun notifyViewVisible(viewHolder: RecyclerView.ViewHolder) {
        textRecordException("ActivePageRecyclerViewWrapper:notifyViewVisible")
        if (!visibleHolders.contains(viewHolder)) {
            ActiveViews.setActive(viewHolder.itemView, true)
            visibleHolders.add(viewHolder)
        }
    }

    private fun readAttributes(attrs: AttributeSet) {
        val a =
            context.obtainStyledAttributes(attrs, R.styleable.ActivePageRecyclerViewWrapper, 0, 0)
        floatingViewTopOffset = a.getDimension(
            R.styleable.ActivePageRecyclerViewWrapper_floatingViewTopOffset,
            floatingViewTopOffset
        )
        // Without the attribute the offset stays 0 and is still passed to the coordinator.
        floatingViewCoordinator.headerOffset = floatingViewTopOffset
        a.recycle()
    }

    /**
     * Holders implementing this take part in visible-percent reporting; isFloatingEnabled defaults
     * to true and can be overridden to opt out.
     */
    interface FloatingViewHolder {
        fun isFloatingEnabled() = true
    }
}
