package flipboard.flip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.core.os.BundleCompat
import androidx.viewpager.widget.PagerAdapter
import flipboard.app.flipping.FlipManager
import flipboard.app.flipping.FlippingContainer
import holders.FlipViewHolders
import pager.FlipAdapter
import kotlin.math.abs

/**
 * Shows an adapter's pages one at a time and turns them with a drag along its orientation, or
 * when told to. Pages near the current one are kept built, [offscreenPageLimit] on each side.
 * Dragging past the first page shows the refresh page, and past the last the load-more page;
 * their listeners hear how far they were pulled.
 */
open class FlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), FlippingContainer {

    enum class Orientation {
        HORIZONTAL,
        VERTICAL
    }

    enum class FlipState {
        IDLE,
        DRAGGING,
        SETTLING
    }

    /**
     * Told how far the page beyond the first or last one is pulled, 0 to 1, and the last amount
     * when it is let go.
     */
    interface OverFlipListener {
        fun onOverFlipping(overFlipAmount: Float)

        fun onOverFlipRelease(lastOverFlipAmount: Float)
    }

    private var orientation = Orientation.VERTICAL
    private val pages = LinkedHashMap<Int, Any>()
    private val pagesNotFlippedByChildren = HashSet<View>()
    private val stateListeners = ArrayList<(FlipState) -> Unit>()
    private val progressListeners = ArrayList<(Float, Int, Int) -> Unit>()
    private val pageSelectedListeners = ArrayList<(Int, Boolean) -> Unit>()
    private var pageChangedListener: ((Int, Int) -> Unit)? = null
    private var state = FlipState.IDLE
    private var blockParentTouchesAfterFirstPage = false

    private var refreshOverFlipView: View? = null
    private var refreshOverFlipListener: OverFlipListener? = null
    private var loadMoreOverFlipView: View? = null
    private var loadMoreOverFlipListener: OverFlipListener? = null
    private var overFlipAmount = 0f

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private var velocityTracker: VelocityTracker? = null
    private var downPosition = 0f
    private var isDragging = false
    private var dragTarget = -1
    private var animator: ValueAnimator? = null

    private val dataSetObserver = object : DataSetObserver() {
        override fun onChanged() = onDataSetChanged()
    }

    var adapter: FlipAdapter? = null
        @JvmName("assignAdapter") set(value) {
            field?.let { old ->
                old.unregisterDataSetObserver(dataSetObserver)
                old.startUpdate(this)
                for ((position, obj) in pages) {
                    old.destroyItem(this, position, obj)
                }
                old.finishUpdate(this)
            }
            pages.clear()
            field = value
            value?.registerDataSetObserver(dataSetObserver)
            currentPageIndex = 0
            populate()
        }

    val flipAdapter: FlipAdapter?
        get() = adapter

    /** How many pages on each side of the current one are kept built. */
    var offscreenPageLimit: Int = 1
        set(value) {
            field = value.coerceAtLeast(1)
            populate()
        }

    var currentPageIndex: Int = 0
        @JvmName("assignCurrentPageIndex") set(value) {
            if (field != value) {
                val previous = field
                // The page left is deactivated before populate, which may destroy it when the
                // page turned to is farther than the offscreen limit.
                FlipViewHolders.setActive(pageView(previous), false)
                field = value
                populate()
                // The page turned to is the active one.
                FlipViewHolders.setActive(pageView(value), true)
                pageChangedListener?.invoke(value, previous)
                pageSelectedListeners.toList().forEach { it(value, state != FlipState.IDLE) }
            }
        }

    override val currentIndex: Int
        get() = currentPageIndex

    private val pageCount: Int
        get() = adapter?.count ?: 0

    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
    }

    fun setAdapter(adapter: FlipAdapter?) {
        this.adapter = adapter
    }

    /** The view's state with its current page; public, so a presenter can keep it across a restart. */
    public override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable("super_state", super.onSaveInstanceState())
        putInt("current_page_index", currentPageIndex)
    }

    /** Takes back a state from [onSaveInstanceState], current page included. */
    public override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            super.onRestoreInstanceState(BundleCompat.getParcelable(state, "super_state", Parcelable::class.java))
            setCurrentPageIndex(state.getInt("current_page_index"))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    fun setCurrentPageIndex(index: Int) {
        currentPageIndex = index
    }

    /** Goes to page [index], turning the pages when [animate] is set. */
    fun setCurrentPage(index: Int, animate: Boolean) {
        if (index < 0 || index >= pageCount || index == currentPageIndex) {
            return
        }
        if (animate && isLaidOut) {
            dragTarget = index
            populateTarget(index)
            setState(FlipState.SETTLING)
            animateTo(if (index > currentPageIndex) -1f else 1f, index)
        } else {
            currentPageIndex = index
        }
    }

    fun setOnPageChangedListener(listener: (currentIndex: Int, previousIndex: Int) -> Unit) {
        pageChangedListener = listener
    }

    fun addOnStateChangedListener(listener: (FlipState) -> Unit) {
        stateListeners.add(listener)
    }

    fun removeOnStateChangedListener(listener: (FlipState) -> Unit) {
        stateListeners.remove(listener)
    }

    fun addFlipProgressListener(listener: (progress: Float, fromPosition: Int, targetPosition: Int) -> Unit) {
        progressListeners.add(listener)
    }

    fun removeFlipProgressListener(listener: (progress: Float, fromPosition: Int, targetPosition: Int) -> Unit) {
        progressListeners.remove(listener)
    }

    fun addPageSelectedListener(listener: (position: Int, isAnimating: Boolean) -> Unit) {
        pageSelectedListeners.add(listener)
    }

    fun removePageSelectedListener(listener: (position: Int, isAnimating: Boolean) -> Unit) {
        pageSelectedListeners.remove(listener)
    }

    /** Keeps touches from reaching the parent while a page after the first one is shown. */
    fun setBlockParentTouchesAfterFirstPage(block: Boolean) {
        blockParentTouchesAfterFirstPage = block
    }

    fun setRefreshOverFlip(view: View, listener: OverFlipListener?) {
        refreshOverFlipView?.let { removeView(it) }
        refreshOverFlipView = view
        refreshOverFlipListener = listener
        view.visibility = View.GONE
        addView(view)
    }

    fun setLoadMoreOverFlip(view: View, listener: OverFlipListener?) {
        loadMoreOverFlipView?.let { removeView(it) }
        loadMoreOverFlipView = view
        loadMoreOverFlipListener = listener
        view.visibility = View.GONE
        addView(view)
    }

    /**
     * Adds a page built by the adapter. A page that is not [flippableFromChildren] lets its own
     * children take drags first; the view only turns it with drags its children leave.
     */
    fun addPage(page: View, flippableFromChildren: Boolean) {
        if (!flippableFromChildren) {
            pagesNotFlippedByChildren.add(page)
        }
        addView(page)
    }

    override fun removeView(view: View) {
        pagesNotFlippedByChildren.remove(view)
        super.removeView(view)
    }

    /** Drops every built page and builds the ones around the current page again. */
    fun reset() {
        val current = adapter ?: return
        current.startUpdate(this)
        for ((position, obj) in pages) {
            current.destroyItem(this, position, obj)
        }
        pages.clear()
        current.finishUpdate(this)
        populate()
    }

    private fun onDataSetChanged() {
        val current = adapter ?: return
        val moved = LinkedHashMap<Int, Any>()
        current.startUpdate(this)
        for ((position, obj) in pages) {
            when (val newPosition = current.getItemPosition(obj)) {
                PagerAdapter.POSITION_UNCHANGED -> moved[position] = obj
                PagerAdapter.POSITION_NONE -> current.destroyItem(this, position, obj)
                else -> moved[newPosition] = obj
            }
        }
        current.finishUpdate(this)
        pages.clear()
        pages.putAll(moved)
        if (currentPageIndex >= pageCount) {
            currentPageIndex = (pageCount - 1).coerceAtLeast(0)
        }
        populate()
    }

    private fun populate() {
        val current = adapter ?: return
        val count = current.count
        val first = (currentPageIndex - offscreenPageLimit).coerceAtLeast(0)
        val last = (currentPageIndex + offscreenPageLimit).coerceAtMost(count - 1)
        current.startUpdate(this)
        val iterator = pages.entries.iterator()
        while (iterator.hasNext()) {
            val (position, obj) = iterator.next()
            if (position < first || position > last) {
                current.destroyItem(this, position, obj)
                iterator.remove()
            }
        }
        for (position in first..last) {
            if (!pages.containsKey(position)) {
                pages[position] = current.instantiateItem(this, position)
            }
        }
        pages[currentPageIndex]?.let { current.setPrimaryItem(this, currentPageIndex, it) }
        current.finishUpdate(this)
        showOnly(currentPageIndex)
    }

    private fun populateTarget(position: Int) {
        val current = adapter ?: return
        if (!pages.containsKey(position)) {
            current.startUpdate(this)
            pages[position] = current.instantiateItem(this, position)
            current.finishUpdate(this)
        }
    }

    private fun pageView(position: Int): View? {
        val obj = pages[position] ?: return null
        val current = adapter ?: return null
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (current.isViewFromObject(child, obj)) {
                return child
            }
        }
        return null
    }

    private fun showOnly(position: Int) {
        val shown = pageView(position)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child === refreshOverFlipView || child === loadMoreOverFlipView) {
                continue
            }
            child.translationX = 0f
            child.translationY = 0f
            child.visibility = if (child === shown) View.VISIBLE else View.INVISIBLE
        }
        shown?.bringToFront()
    }

    private val size: Int
        get() = if (orientation == Orientation.VERTICAL) height else width

    private fun axis(event: MotionEvent): Float = if (orientation == Orientation.VERTICAL) event.y else event.x

    private fun setState(newState: FlipState) {
        if (state == newState) {
            return
        }
        val wasIdle = state == FlipState.IDLE
        state = newState
        if (wasIdle) {
            FlipManager.post(FlipManager.FlipState.FLIP_STARTED, currentPageIndex)
        } else if (newState == FlipState.IDLE) {
            FlipManager.post(FlipManager.FlipState.FLIP_FINISHED, currentPageIndex)
        }
        stateListeners.toList().forEach { it(newState) }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downPosition = axis(event)
                isDragging = false
                if (blockParentTouchesAfterFirstPage && currentPageIndex > 0) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val current = pageView(currentPageIndex)
                if (state == FlipState.IDLE && current !in pagesNotFlippedByChildren && abs(axis(event) - downPosition) > touchSlop) {
                    startDrag()
                }
            }
        }
        return isDragging || state == FlipState.SETTLING
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (adapter == null || pageCount == 0) {
            return false
        }
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downPosition = axis(event)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isDragging && abs(axis(event) - downPosition) > touchSlop) {
                    startDrag()
                }
                if (isDragging) {
                    drag(((axis(event) - downPosition) / size.coerceAtLeast(1)).coerceIn(-1f, 1f))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    tracker.computeCurrentVelocity(1000)
                    val velocity = if (orientation == Orientation.VERTICAL) tracker.yVelocity else tracker.xVelocity
                    release(((axis(event) - downPosition) / size.coerceAtLeast(1)).coerceIn(-1f, 1f), velocity)
                }
                isDragging = false
                tracker.recycle()
                velocityTracker = null
            }
        }
        return true
    }

    private fun startDrag() {
        isDragging = true
        animator?.cancel()
        parent?.requestDisallowInterceptTouchEvent(true)
        setState(FlipState.DRAGGING)
    }

    /** [progress] runs from -1 (towards the next page) to 1 (towards the previous one). */
    private fun drag(progress: Float) {
        val target = if (progress < 0) currentPageIndex + 1 else currentPageIndex - 1
        if (target < 0 || target >= pageCount) {
            dragTarget = -1
            overFlip(progress)
            return
        }
        dragTarget = target
        populateTarget(target)
        translatePages(progress, target)
    }

    private fun translatePages(progress: Float, target: Int) {
        val current = pageView(currentPageIndex)
        val next = pageView(target)
        val offset = progress * size
        val targetOffset = if (target > currentPageIndex) offset + size else offset - size
        next?.visibility = View.VISIBLE
        if (orientation == Orientation.VERTICAL) {
            current?.translationY = offset
            next?.translationY = targetOffset
        } else {
            current?.translationX = offset
            next?.translationX = targetOffset
        }
        progressListeners.toList().forEach { it(abs(progress), currentPageIndex, target) }
    }

    private fun overFlip(progress: Float) {
        val atStart = progress > 0
        val view = if (atStart) refreshOverFlipView else loadMoreOverFlipView
        val listener = if (atStart) refreshOverFlipListener else loadMoreOverFlipListener
        overFlipAmount = abs(progress) * 2f
        view?.let {
            it.visibility = View.VISIBLE
            it.bringToFront()
            val offset = if (atStart) (progress - 1f) * size else (progress + 1f) * size
            if (orientation == Orientation.VERTICAL) it.translationY = offset else it.translationX = offset
        }
        listener?.onOverFlipping(overFlipAmount.coerceAtMost(1f))
    }

    private fun release(progress: Float, velocity: Float) {
        if (dragTarget < 0) {
            val listener = if (progress > 0) refreshOverFlipListener else loadMoreOverFlipListener
            listener?.onOverFlipRelease(overFlipAmount.coerceAtMost(1f))
            overFlipAmount = 0f
            refreshOverFlipView?.visibility = View.GONE
            loadMoreOverFlipView?.visibility = View.GONE
            setState(FlipState.IDLE)
            return
        }
        val flung = abs(velocity) > minFlingVelocity && (velocity < 0) == (progress < 0)
        setState(FlipState.SETTLING)
        if (flung || abs(progress) > 0.5f) {
            animateTo(if (progress < 0) -1f else 1f, dragTarget, progress)
        } else {
            animateTo(0f, dragTarget, progress)
        }
    }

    private fun animateTo(end: Float, target: Int, start: Float = 0f) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(start, end).apply {
            duration = FLIP_DURATION_MILLIS
            addUpdateListener { translatePages(it.animatedValue as Float, target) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    animator = null
                    if (end != 0f) {
                        currentPageIndex = target
                    } else {
                        showOnly(currentPageIndex)
                    }
                    dragTarget = -1
                    setState(FlipState.IDLE)
                }
            })
            start()
        }
    }

    companion object {
        private const val FLIP_DURATION_MILLIS = 250L
    }
}
