/*
 * A WebView that reports vertical touch drags to a nested scrolling parent, so an enclosing layout
 * can take part of each drag before and after the page scrolls. Every NestedScrollingChild method
 * delegates to one lazily created NestedScrollingChildHelper. onTouchEvent drives these methods in
 * order: start on down, pre-scroll then scroll on each move, and stop on up, cancel or a second
 * pointer. Move events are shifted by how far the view has moved in the window, so WebView's own
 * scrolling sees consistent coordinates.
 */
package web

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

open class NestedScrollWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.webViewStyle,
) : WebView(context, attrs, defStyle), NestedScrollingChild {

    // Helper object being passed the scrolling related work
    private val childHelper: Lazy<NestedScrollingChildHelper> =
        lazy { NestedScrollingChildHelper(this) }
    /**
     * Every nested-scroll call goes through this getter, which creates the helper on first use.
     */
    private val nestedScrollingChildHelper: NestedScrollingChildHelper
        get() = childHelper.value


    /**
     * Total vertical distance the view has moved in the window during the current gesture; it is
     * reset on down and added to the final up or cancel event.
     */
    private var nestedOffsetY = 0
    /**
     * Previous touch y in view coordinates, corrected for window movement, so that each move
     * yields only the finger's own travel.
     */
    private var lastTouchY = 0
    /**
     * Reused output arrays for the helper calls, where index 1 holds the vertical value.
     */
    private val offsetInWindow = IntArray(2)
    private val consumedDelta = IntArray(2)

    // Set up NestedScrollingChild
    init {
        // Goes through the overridden setter to the helper, whose dispatch calls do nothing until
        // this is enabled.
        isNestedScrollingEnabled = true
    }

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean) =
        nestedScrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float) =
        nestedScrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY)

    override fun dispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray?,
        offsetInWindow: IntArray?,
    ) = nestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?,
    ) = nestedScrollingChildHelper.dispatchNestedScroll(
        dxConsumed,
        dyConsumed,
        dxUnconsumed,
        dyUnconsumed,
        offsetInWindow
    )

    override fun hasNestedScrollingParent() = nestedScrollingChildHelper.hasNestedScrollingParent()

    override fun isNestedScrollingEnabled() = nestedScrollingChildHelper.isNestedScrollingEnabled

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var result = false
        // This y is relative to the view, so it shifts whenever the parent moves the view; the
        // offsetInWindow corrections below make up for that.
        val offsetY = event.y.toInt()

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchY = offsetY
                nestedOffsetY = 0
                // Looks for an ancestor that accepts vertical nested scrolling; later dispatch
                // calls reach only that ancestor.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
                result = super.onTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // WebView is given a shifted copy, so the caller's event is not changed; the copy
                // is recycled once WebView has handled it.
                val movedEvent = MotionEvent.obtain(event).apply {
                    // A positive delta means the finger moved up; for example, lastTouchY 500 and
                    // y 480 give 20.
                    var directlyScrolledY = lastTouchY - offsetY
                    // The parent gets the delta first, and whatever it consumes is removed; if it
                    // takes 15 of 20, only 5 remain for the page.
                    if (dispatchNestedPreScroll(0, directlyScrolledY, consumedDelta, offsetInWindow)) {
                        directlyScrolledY -= consumedDelta[1]
                        offsetLocation(0.0f, offsetInWindow[1].toFloat())
                        nestedOffsetY += offsetInWindow[1]
                    }

                    // Subtracting the window shift stops the next delta from counting the view's
                    // own movement under the finger.
                    lastTouchY = offsetY - offsetInWindow[1]

                    // Construct the dy offset for the parent using the scrollY of the WebView
                    val scrollY: Int = scrollY
                    // Splits the delta into the part the page can scroll without going above the
                    // top and the rest, which is offered to the parent as unconsumed. With scrollY
                    // 3 and delta -10, (-7).coerceAtLeast(0) is 0, so scrolledY is -3 and -7 is
                    // unconsumed.
                    val scrolledY = (directlyScrolledY + scrollY).coerceAtLeast(0) - scrollY
                    if (dispatchNestedScroll(0, scrolledY, 0, directlyScrolledY - scrolledY, offsetInWindow)) {
                        lastTouchY -= offsetInWindow[1]
                        offsetLocation(0.0f, offsetInWindow[1].toFloat())
                        nestedOffsetY += offsetInWindow[1]
                    }
                    // The shifted copy, not the original event, is what WebView scrolls with.
                    result = super.onTouchEvent(this)
                }
                movedEvent.recycle()
            }
            // A second pointer also stops the nested scroll, so later moves in that gesture no
            // longer reach the parent.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP
            -> {
                stopNestedScroll()
                // Adds the window movement gathered during the gesture to the caller's own event
                // before WebView handles it.
                event.offsetLocation(0.0f, nestedOffsetY.toFloat())
                result = super.onTouchEvent(event)
            }
        }

        // Any other action returns false without reaching WebView.
        return result
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        nestedScrollingChildHelper.isNestedScrollingEnabled = enabled
    }

    override fun startNestedScroll(axes: Int) = nestedScrollingChildHelper.startNestedScroll(axes)

    override fun stopNestedScroll() = nestedScrollingChildHelper.stopNestedScroll()
}
