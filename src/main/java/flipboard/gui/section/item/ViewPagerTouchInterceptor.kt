package flipboard.gui.section.item

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.sign

/**
 * Wraps a scrollable child inside a ViewPager2 and asks the direct parent not to intercept
 * touch events while the child can scroll in the direction of the current gesture.
 */
class ViewPagerTouchInterceptor(context: Context) : FrameLayout(context) {
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /** Checks whether this view's child can scroll in the specified direction. */
    private fun canChildScroll(orientation: Int, delta: Float): Boolean {
        // Positive delta means the finger moved right or down, so the content would scroll toward
        // its start. The sign is flipped for the canScroll check: delta +30 gives direction -1.
        val direction = -sign(delta).toInt()
        return when (orientation) {
            // If there is no child, nothing can scroll, so the wrapper never holds the gesture.
            ViewPager2.ORIENTATION_HORIZONTAL -> child?.canScrollHorizontally(direction) ?: false
            ViewPager2.ORIENTATION_VERTICAL -> child?.canScrollVertically(direction) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    private fun updateParentIntercept(e: MotionEvent) {
        val viewPager = parentViewPager
        viewPager?.let { vp ->
            val orientation = vp.orientation
            // only take part when the child can scroll in at least one direction
            val canScroll = canChildScroll(orientation, -1f) || canChildScroll(orientation, 1f)
            if (!canScroll) {
                // nothing more to do, allow the parent to decide however it wants
                return
            }

            when {
                // Only down and move are handled. Up and cancel change nothing here.
                e.action == MotionEvent.ACTION_DOWN -> {
                    initialTouchX = e.x
                    initialTouchY = e.y
                    // keep the parent from intercepting until the gesture direction is known
                    parent.requestDisallowInterceptTouchEvent(true)
                }

                e.action == MotionEvent.ACTION_MOVE -> {
                    val totalDx = e.x - initialTouchX
                    val totalDy = e.y - initialTouchY
                    val movesInOurOrientation = (orientation == ViewPager2.ORIENTATION_HORIZONTAL)
                    // horizontal movement, halved when the pager scrolls horizontally
                    val primaryMovement = abs(totalDx).times(if (movesInOurOrientation) .5f else 1f)
                    // vertical movement, halved when the pager scrolls vertically
                    val secondaryMovement = abs(totalDy).times(if (movesInOurOrientation) 1f else .5f)
                    val slop = touchSlop

                    // Below the slop on both axes, the disallow set on ACTION_DOWN stays in force.
                    if (primaryMovement > slop || secondaryMovement > slop) {
                        // once past the slop, decide from the dominant direction of the gesture
                        // and whether the child can scroll that way

                        val ourOrientationGesture = secondaryMovement <= primaryMovement
                        if (movesInOurOrientation != ourOrientationGesture) {
                            // gesture is perpendicular to the pager, give up
                            parent.requestDisallowInterceptTouchEvent(false)
                        } else {
                            // gesture follows the pager's orientation,
                            // so keep it for the child if it can scroll that way
                            val delta = if (movesInOurOrientation) totalDx else totalDy
                            // At the child's edge in the gesture direction, interception is
                            // released so the pager can page.
                            if (canChildScroll(orientation, delta)) {
                                parent.requestDisallowInterceptTouchEvent(true)
                            } else {
                                parent.requestDisallowInterceptTouchEvent(false)
                            }
                        }
                    }
                }
            }
        }
    }

    private val child: View?
        get() = if (childCount > 0) getChildAt(0) else null

    /** Walks up the view hierarchy to the nearest ViewPager2 ancestor. */
    private val parentViewPager: ViewPager2?
        get() {
            var parent = parent
            var child: View? = this
            // The loop stops at the first parent that is not a View. If no ViewPager2 is found
            // before that, the result is null.
            while (parent is View && parent !is ViewPager2) {
                child = parent
                parent = child.parent
            }
            return parent as? ViewPager2
        }

    /**
     * Updates the parent's interception state for every event,
     * then returns the FrameLayout default.
     */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Runs on every intercepted event. The FrameLayout default is still returned, so this view
        // itself does not steal the gesture.
        updateParentIntercept(e)
        return super.onInterceptTouchEvent(e)
    }
}
