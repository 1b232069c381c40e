package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import kotlin.math.abs
import kotlin.math.roundToInt
import util.MathUtils
import util.Utils
import holders.FlipViewHolders

/**
 * The [FloatingViewCoordinator] lays out multiple [Floaters][Floater] over the items of a list and keeps
 * them in place while the list scrolls.
 *
 *
 * [dispatchTouchEvent] proxies touch events to a [Floater] when the touch falls on it, and otherwise
 * dispatches them to the content view and returns its result.
 */
class FloatingViewCoordinator(
    private val containerFrameLayout: FrameLayout,
    recyclerView: RecyclerView
) {

    private val context: Context

    private val touchSlop: Int

    private val contentView: View

    private val floaters: MutableMap<Int, FloaterInfo>

    /**
     * Resolved on first use, so the RecyclerView's layout manager only has to be set by the first
     * layout or scroll; any other type throws there.
     */
    private val layoutManagerLazy: Lazy<LinearLayoutManager>

    private val layoutManager: LinearLayoutManager
        get() = layoutManagerLazy.value

    private val shadowElevation: Float

    /**
     * Top edge of the header plate; a dismissible floater stops at headerOffset minus its collapse
     * distance.
     */
    var headerOffset: Float = 0.toFloat()

    private var active: Boolean = false

    private val hitRect: Rect

    private val dismissListener: FloaterPositionListener

    private var swiping: Boolean = false

    private var touchStartY: Int = 0

    private var touchedFloater: View? = null

    var dismissCallback: () -> Unit = {}

    internal inner class FloaterInfo constructor(val floater: Floater<out View>) {
        // Floaters whose item is scrolled out of the visible range are pushed off screen
        var targetY: Int = 0
            get() {
                // The stored value is overridden while the item is outside the first..last visible positions, so a
                // detached item still pushes its floater off screen.
                if (this.position < layoutManager.findFirstVisibleItemPosition())
                    return -Utils.offscreenDistance()
                else if (this.position > layoutManager.findLastVisibleItemPosition())
                    return Utils.offscreenDistance()
                return field
            }
        var floaterView: View? = null
        var position = RecyclerView.NO_POSITION
        var translation: Float = 0.toFloat()
        var dismissible = true
        var visible: Boolean = false
    }

    init {
        this.context = containerFrameLayout.getContext()
        // Floaters are added after this child, so they draw above the content view.
        this.contentView = containerFrameLayout.getChildAt(0)
        layoutManagerLazy = lazy { findLayoutManager(recyclerView) }
        shadowElevation = context.getResources().getDimension(R.dimen.elevation_shadow_height)
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop()
        hitRect = Rect()
        // Keyed by the same index ChildAttachListener reads from holder.count(); insertion order
        // decides which overlapping floater takes a touch.
        floaters = LinkedHashMap<Int, FloaterInfo>()
        dismissListener = object : FloaterPositionListener {
            override fun onFloaterPositionChanged(floaterPosition: Int) {
                // The floater may have been removed before its dismiss fired.
                val info = floaters[floaterPosition] ?: return
                val floater = info.floater
                val view = floater.getView()
                val startTranslation = info.translation
                // From here on layoutFloater neither clamps the floater nor sets its collapse
                // percent, and hides it once its item passes below the first visible position.
                info.dismissible = false
                view.animate().setDuration(300).translationY((info.targetY - view.getTop()).toFloat())
                        .setUpdateListener { animator ->
                            // Pass the animated translation on and let the floater update itself
                            info.translation = startTranslation * (1f - animator.animatedFraction)
                            floater.setCollapsePercent(info.translation)
                        }.setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                // Lower the elevation once the animation is complete
                                view.setElevation(0f)
                                // Hidden only when it ends fully above the header line, e.g.
                                // height 100 and headerOffset 50 means translationY of -50 or
                                // less.
                                if (view.getTranslationY() <= -view.getHeight() + headerOffset) {
                                    FlipViewHolders.setActive(view, false)
                                    view.setVisibility(View.INVISIBLE)
                                }
                                dismissCallback()
                            }
                        }).start()
            }
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Horizontal scrolling does not move items vertically, so it needs no relayout.
                if (dy != 0 || dx == 0) {
                    for ((_, value) in floaters) {
                        layoutFloater(value)
                    }
                }
            }
        })
        recyclerView.addOnChildAttachStateChangeListener(ChildAttachListener(recyclerView, this))
    }

    /**
     * Add a floater to be animated and displayed at the given position.
     *
     * @param floater [Floater] to be added
     * @param floaterPosition - position to display the floater at
     */
    fun addFloater(floater: Floater<out View>, floaterPosition: Int) {
        // Adding a floater at a position already occupied needs to
        // remove that already occupied one
        if (floaters.containsKey(floaterPosition)) {
            // Detaches the old view and its dismiss listener first so they are not left in the
            // container.
            removeFloater(floaterPosition)
        }

        val floaterInfo = FloaterInfo(floater)
        floaters[floaterPosition] = floaterInfo
        containerFrameLayout.addView(floater.getView())
        floater.setOnFloaterDismissListener(dismissListener)
        // position stays NO_POSITION until the item's holder attaches, so the floater starts
        // invisible.
        layoutFloater(floaterInfo)
    }

    /**
     * Delegates a touch event to the floater it falls on, or to the content view.
     *
     * While a touch that started on a floater is [swiping], the event is dispatched to that floater as well.
     *
     * @param ev The [MotionEvent] associated with the touch
     * @return True if an up action ended on the floater the touch started on, otherwise the content view's result
     */
    fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x.roundToInt()
        val y = ev.y.roundToInt()
        var floaterView: View? = null
        for ((_, floater) in floaters) {
            if (isTouchInside(floater.floater.getView(), x, y)) {
                floaterView = floater.floater.getView()
                break
            }
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only a down on a visible floater starts tracking; moves within the slop reach
                // only the content view.
                swiping = floaterView != null
                if (swiping) {
                    touchStartY = y
                    touchedFloater = floaterView
                    if (floaterView != null) {
                        dispatchTouch(floaterView, ev)
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> if (swiping && abs(y - touchStartY) >= touchSlop) {
                // Once a user has progressed past the touchSlop, we know this is a move action
                // only for the scroll view, and not the floater.
                swiping = false
                // We cancel any further propagation of events to the floater once the scroll view
                // has started to take over
                val touched = touchedFloater
                if (touched != null) {
                    cancelTouch(touched, ev)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (swiping && isTouchInside(floaterView, x, y)) {
                    if (floaterView != null) {
                        dispatchTouch(floaterView, ev)
                    }
                    // We must cancel the contentView so that it does not receive
                    // the up action.
                    cancelTouch(contentView, ev)
                    return true
                }
                return dispatchTouch(contentView, ev)
            }
            else -> {
                return dispatchTouch(contentView, ev)
            }
        }
        // ACTION_DOWN also reaches the content view, even when a floater received it.
        return dispatchTouch(contentView, ev)
    }

    /**
     * Works on a copy so the caller's event keeps its action.
     */
    private fun cancelTouch(view: View, ev: MotionEvent) {
        val cancelEvent = MotionEvent.obtain(ev)
        cancelEvent.action = MotionEvent.ACTION_CANCEL
        view.dispatchTouchEvent(cancelEvent)
        cancelEvent.recycle()
    }

    private fun dispatchTouch(floaterView: View, ev: MotionEvent): Boolean {
        // Shifts into the view's coordinates, e.g. a floater at y=300 gets a touch at 320 as 20;
        // restored so the same event can go on to the content view.
        ev.offsetLocation(-floaterView.x, -floaterView.y)
        val result = floaterView.dispatchTouchEvent(ev)
        ev.offsetLocation(floaterView.x, floaterView.y)
        return result
    }

    /**
     * Sets the active status of the coordinator.
     *
     * @param active True if this coordinator should be active, false otherwise
     */
    fun setActive(active: Boolean) {
        for ((_, value) in floaters) {
            // Only floaters currently shown are activated.
            FlipViewHolders.setActive(value.floater.getView(), active && value.visible)
        }
        this.active = active
    }

    fun clearFloaters() {
        // Iterates a copy because removeFloater changes the map.
        for ((key) in floaters.toMap()) {
            removeFloater(key)
        }
    }

    /**
     * Remove a floater at the given position.
     *
     * @param floaterPosition Position of the floater to be removed
     */
    fun removeFloater(floaterPosition: Int) {
        val info = floaters[floaterPosition]
        if (info != null) {
            val floater = info.floater
            // Stops a pending dismiss from animating a view that is no longer attached.
            floater.setOnFloaterDismissListener(object : FloaterPositionListener { override fun onFloaterPositionChanged(floaterPosition: Int) {} })
            val view = floater.getView()
            FlipViewHolders.setActive(view, false)
            containerFrameLayout.removeView(view)
        }

        floaters.remove(floaterPosition)
    }

    private fun findLayoutManager(view: RecyclerView): LinearLayoutManager {
        return view.getLayoutManager() as LinearLayoutManager
    }

    private fun layoutFloater(floaterInfo: FloaterInfo) {
        val floater = floaterInfo.floater
        val view = floater.getView()
        val position = floaterInfo.position
        val floatedView = floaterInfo.floaterView
        if (floatedView != null) {
            // Follows the item's top while it is attached; after detach the last value stays.
            floaterInfo.targetY = floatedView.getTop()
        }

        val showFloater = position != RecyclerView.NO_POSITION && position <= layoutManager.findLastVisibleItemPosition() && (position >= layoutManager.findFirstVisibleItemPosition() || floaterInfo.dismissible)

        if (showFloater) {
            val headerPlateTop = headerOffset
            // E.g. headerOffset 0 and collapse distance 120 stop the floater at -120.
            val headerPlateBottom = headerPlateTop - floater.getCollapseDistance()
            val targetY = floaterInfo.targetY
            // Relative to the floater's own layout top, since translationY is applied on top of
            // it.
            var top = (targetY - view.getTop()).toFloat()
            if (floaterInfo.dismissible) {
                // We must limit the top so it does not scroll beyond the header plate's bottom
                top = top.coerceAtLeast(headerPlateBottom)
            }
            view.translationY = top
            // Determine how far the floater is collapsed, and let the floater accept this value
            if (floaterInfo.dismissible) {
                // A dismissed floater's translation is left to its dismiss animation.
                floaterInfo.translation = MathUtils.normalize(view.translationY.coerceAtMost(headerPlateTop),
                        headerPlateTop, headerPlateBottom)
                floater.setCollapsePercent(floaterInfo.translation)
            }

            // The floater has a shadow while it is collapsed
            if (floaterInfo.dismissible && view.translationY == headerPlateBottom) {
                view.setElevation(shadowElevation)
            } else {
                view.setElevation(0f)
            }
            FlipViewHolders.setActive(view, active)
            floaterInfo.visible = true
            view.setVisibility(View.VISIBLE)
        } else {
            FlipViewHolders.setActive(view, false)
            floaterInfo.visible = false
            view.setVisibility(View.INVISIBLE)
        }
    }

    private fun isTouchInside(view: View?, touchX: Int, touchY: Int): Boolean {
        // Invisible floaters never take touches.
        if (view == null || view.visibility != View.VISIBLE) {
            return false
        }

        view.getHitRect(hitRect)
        return hitRect.contains(touchX, touchY)
    }

    class ChildAttachListener(
        private val recyclerView: RecyclerView,
        private val coordinator: FloatingViewCoordinator
    ) : RecyclerView.OnChildAttachStateChangeListener {

        override fun onChildViewAttachedToWindow(view: View) {
            // Holders that are not Countable have no floater; the count must equal the position
            // passed to addFloater.
            val holder = recyclerView.getChildViewHolder(view)
            if (holder is Countable) {
                val myIndex = holder.count()
                val floaterInfo = coordinator.floaters[myIndex]
                if (floaterInfo != null) {
                    floaterInfo.floaterView = holder.itemView
                    floaterInfo.position = holder.absoluteAdapterPosition
                }
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            val holder = recyclerView.getChildViewHolder(view)
            if (holder is Countable) {
                val myIndex = holder.count()
                val floaterInfo = coordinator.floaters[myIndex]
                if (floaterInfo != null) {
                    // position is kept so the floater can still be laid out off screen.
                    floaterInfo.floaterView = null
                }
            }
        }
    }
}
