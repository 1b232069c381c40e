/*
 * A ViewPager whose programmatic page changes can use a caller-chosen duration and an ease-out
 * quintic curve, block touch input while they run, and call a completion callback once the pager
 * settles. At construction, reflection swaps ViewPager's private scroller for CarouselScroller,
 * which reads the shared scrollDuration field. scrollToPage records the duration, touch lock and
 * callback, optionally waits, then calls moveToPage. settleScroll clears that state, either from
 * the idle page-scroll state or directly when no scroll phase ran. Separately, scrollEnabled
 * switches off swipe paging without blocking touches to children.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.board.HomeCarouselAdapter
import holders.FlipViewHolders
import activation.ActivationListener as ActivatableView

class HomeCarouselViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs), ActivatableView {

    companion object {
        /**
         * Computes (x - 1)^5 + 1, which maps 0 to 0 and 1 to 1 and front-loads the motion. For
         * example, 0.5 gives 1 - 0.03125 = 0.96875, so the scroll has covered about 97% of the
         * distance halfway through its time.
         */
        private fun easeOutQuint(input: Float) = (input - 1).let { it * it * it * it * it + 1 }
    }

    var active = false
    private var scrollCompleteCallback: (() -> Unit)? = null
    private val interpolator = Interpolator { easeOutQuint(it) }
    /**
     * A value of -1 means no override, and CarouselScroller then keeps the duration ViewPager asks
     * for.
     */
    private var scrollDuration = -1
    /**
     * This is false from scrollToPage until settleScroll, and while it is false dispatchTouchEvent
     * drops every touch.
     */
    private var touchEnabled = true
    private var scrollState = ViewPager.SCROLL_STATE_IDLE
    /**
     * While a delayed move is waiting, idle events must not settle, because that would fire the
     * callback and unlock touch before the page has moved.
     */
    private var delayedScrollPending = false
    var scrollEnabled = true

    init {
        // Swap in a scroller whose duration can be overridden per scroll
        try {
            // If the field is missing or cannot be set, the exception is ignored and the stock
            // scroller stays, so custom durations and the easing curve have no effect, but
            // callbacks still fire.
            ViewPager::class.java.getDeclaredField("mScroller").run {
                isAccessible = true
                set(this@HomeCarouselViewPager, CarouselScroller(context, interpolator))
            }
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }
        // settleScroll is the single place that resets per-scroll state; the idle state and
        // moveToPage both end there.
        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                scrollState = state
                // The state is stored first so that moveToPage can tell whether setCurrentItem
                // started a scroll.
                if (state == ViewPager.SCROLL_STATE_IDLE && !delayedScrollPending) {
                    settleScroll()
                }
            }
        })
    }

    private fun settleScroll() {
        scrollDuration = -1
        touchEnabled = true
        // The callback is cleared before it is invoked, so a callback that starts another
        // scrollToPage registers its own callback without that callback being erased afterwards.
        scrollCompleteCallback?.apply {
            scrollCompleteCallback = null
            invoke()
        }
    }

    private fun moveToPage(page: Int) {
        setCurrentItem(page)
        // A move with no settling phase sends no idle event, so finish it here.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) settleScroll()
    }

    fun scrollToPage(page: Int,
                     duration: Int,
                     delay: Long = 0,
                     onScrollCompleteCallback: (() -> Unit)? = null) {
        // When the pager is already on the target page, the callback runs at once and no duration
        // or touch state is changed.
        if (currentItem == page) {
            onScrollCompleteCallback?.invoke()
            return
        }

        scrollDuration = duration
        touchEnabled = false
        // A callback still pending from an interrupted scroll is fired before it is replaced, so
        // each registered callback runs.
        scrollCompleteCallback?.invoke()
        scrollCompleteCallback = onScrollCompleteCallback

        if (delay > 0) {
            delayedScrollPending = true
            postDelayed({
                delayedScrollPending = false
                moveToPage(page)
            }, delay)
        } else {
            moveToPage(page)
        }
    }

    fun smoothScrollToPage(page: Int, duration: Int, onScrolled: (() -> Unit)? = null) = scrollToPage(page, duration, onScrollCompleteCallback = onScrolled)

    override fun dispatchTouchEvent(ev: MotionEvent) = touchEnabled && super.dispatchTouchEvent(ev)

    /**
     * The flag is forwarded to the adapter's current page: the last index goes through
     * FlipViewHolders, and every other position goes to its page view. Adapters of any other type
     * only record the flag.
     */
    override fun setPageActive(active: Boolean): Boolean {
        this.active = active
        (adapter as? HomeCarouselAdapter)?.run {
            when (val position = currentPosition) {
                getLastIndex() -> FlipViewHolders.setActive(currentCarouselPage?.view, active)
                else -> getPageViewAt(position)?.onActiveChanged(active, true)
            }
        }
        return active
    }

    /**
     * When scrollEnabled is false, swipes are neither intercepted nor handled, but touches still
     * reach the child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) = scrollEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent) = scrollEnabled && super.onTouchEvent(ev)

    /**
     * Both startScroll overloads substitute scrollDuration whenever it is set.
     */
    private inner class CarouselScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (scrollDuration != -1) scrollDuration else duration)
        }
    }
}
