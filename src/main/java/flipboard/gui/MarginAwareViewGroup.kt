/*
 * Measures and positions children of a custom ViewGroup in which every child carries
 * MarginLayoutParams. The abstract group makes sure each child gets margin-aware params. Its
 * companion LayoutHelper holds stateless functions that subclasses call from onMeasure and
 * onLayout. The measure helpers size a child inside the space left after its margins and any space
 * already used. The layoutAt* helpers place one child against an edge and return the space it
 * took, so the caller can move a running cursor. Null and GONE children are skipped everywhere and
 * count as zero size.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

@Suppress("unused")
abstract class MarginAwareViewGroup : ViewGroup {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Rejecting every other params type makes ViewGroup.addView convert it through
     * generateLayoutParams(p). That is what lets the helpers below cast each child's params to
     * MarginLayoutParams without checking; a view whose params are not margin params throws
     * ClassCastException there.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean = p is ViewGroup.MarginLayoutParams

    /**
     * A child added without params fills the parent in both directions and has zero margins.
     */
    override fun generateDefaultLayoutParams() = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    override fun generateLayoutParams(attrs: AttributeSet) = ViewGroup.MarginLayoutParams(context, attrs)

    /**
     * A GONE child keeps whatever measured size it had before, but the helpers never read it
     * because they treat GONE as zero.
     */
    override fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        // Same as ViewGroup.measureChildWithMargins, but skips null and GONE children.
        if (child != null && child.visibility != View.GONE) {
            super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
        }
    }

    /**
     * Helper for [measureChildWithMargins] when the parent has no "used" size.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    protected fun measureChildWithoutUsed(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
    }

    /**
     * Only reached for params that failed checkLayoutParams, so there are no margins to copy and
     * all four start at zero.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams = ViewGroup.MarginLayoutParams(p)

    /**
     * Lets subclass code reach the companion's helpers through an instance property.
     */
    protected val layoutHelper: LayoutHelper get() = LayoutHelper

    /**
     * Helpers for measuring and laying out children that use [ViewGroup.MarginLayoutParams].
     */
    companion object LayoutHelper {
        // getAbsoluteGravity turns START/END into LEFT/RIGHT for the child's layout direction. Any
        // horizontal value other than LEFT or RIGHT centers the child between its margins, e.g.
        // bounds 0..100, margins 10/10, width 40 gives 10 + (100 - 10 - 40 - 10) / 2 = 30.
        @SuppressLint("RtlHardcoded")
        private fun computeHorizontalPosition(
                child: View, childLp: ViewGroup.MarginLayoutParams, childWidth: Int, leftBound: Int, rightBound: Int, gravity: Int): Int {
            val absoluteGravity = Gravity.getAbsoluteGravity(gravity, child.layoutDirection)
            return when (absoluteGravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.RIGHT -> rightBound - childLp.rightMargin - childWidth
                Gravity.LEFT -> leftBound + childLp.leftMargin
                else -> // Gravity.CENTER_HORIZONTAL
                    leftBound + childLp.leftMargin + (rightBound - leftBound - childLp.leftMargin - childWidth - childLp.rightMargin) / 2
            }
        }

        /**
         * Vertical gravity needs no layout-direction conversion. TOP and BOTTOM pin the child to a
         * margin edge; anything else, including no vertical gravity at all, centers it. For
         * example, bounds 0..100, margins 10/10 and height 45 give 10 + 35 / 2 = 27, because
         * integer division drops the half.
         */
        private fun computeVerticalPosition(
                childLp: ViewGroup.MarginLayoutParams, childHeight: Int, topBound: Int, bottomBound: Int, gravity: Int): Int {
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> topBound + childLp.topMargin
                Gravity.BOTTOM -> bottomBound - childLp.bottomMargin - childHeight
                else -> // Gravity.CENTER_VERTICAL
                    topBound + childLp.topMargin + (bottomBound - topBound - childLp.topMargin - childHeight - childLp.bottomMargin) / 2
            }
        }

        fun getHeightWithMargins(child: View?): Int = getMarginHeight(child)

        fun getWidthWithMargins(child: View?): Int = getMarginWidth(child)

        fun layoutStart(child: View?, start: Int, topBound: Int, bottomBound: Int, gravity: Int, isLayoutRtl: Boolean): Int = layoutAtStart(child, start, topBound, bottomBound, gravity, isLayoutRtl)

        fun layoutEnd(child: View?, end: Int, topBound: Int, bottomBound: Int, gravity: Int, isLayoutRtl: Boolean): Int = layoutAtEnd(child, end, topBound, bottomBound, gravity, isLayoutRtl)

        /**
         * Returns the full vertical space the child takes, margins included. Null and GONE
         * children give 0, so sums over children ignore hidden ones. It reads measuredHeight, so
         * it is only meaningful after the child has been measured.
         */
        @JvmStatic
        fun getMarginHeight(child: View?): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                return lp.topMargin + child.measuredHeight + lp.bottomMargin
            }
            return 0
        }

        @JvmStatic
        fun getMarginWidth(child: View?): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                return lp.leftMargin + child.measuredWidth + lp.rightMargin
            }
            return 0
        }

        /**
         * Centers the measured size over the full bounds, then shifts it by the left and top
         * margins only. For example, bounds 0..100, width 40 and leftMargin 10 give 10 + 30 = 40.
         * Right and bottom margins and gravity are not read.
         */
        fun layoutCentered(child: View?, leftBound: Int, topBound: Int, rightBound: Int, bottomBound: Int) {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight
                val childLeft = leftBound + lp.leftMargin + (rightBound - leftBound - childWidth) / 2
                val childTop = topBound + lp.topMargin + (bottomBound - topBound - childHeight) / 2
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight)
            }
        }

        /**
         * @return The height added to the parent
         */
        @JvmStatic
        fun layoutAtBottom(child: View?, bottom: Int, leftBound: Int, rightBound: Int, gravity: Int): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight
                val childLeft = computeHorizontalPosition(child, lp, childWidth, leftBound, rightBound, gravity)
                // Puts the child's bottom edge one bottom margin above the given bottom. The
                // returned height includes both margins, so a caller stacking upward can subtract
                // it to get the next bottom.
                val childBottom = bottom - lp.bottomMargin
                child.layout(childLeft, childBottom - childHeight, childLeft + childWidth, childBottom)
                return lp.topMargin + childHeight + lp.bottomMargin
            }
            return 0
        }

        /**
         * Takes the same arguments as [layoutAtStart].
         *
         * @return Either the width added or subtracted.
         */
        fun layoutAtEnd(child: View?, end: Int, topBound: Int, bottomBound: Int, gravity: Int, isLayoutRtl: Boolean): Int {
            // The result is always what to add to the end cursor to move it inward. In LTR the
            // child's right margin touches end, and the negated width moves end left. In RTL the
            // end is the left side, and the positive width moves it right.
            return if (isLayoutRtl) {
                layoutAtLeft(child, end, topBound, bottomBound, gravity)
            } else {
                -layoutAtRight(child, end, topBound, bottomBound, gravity)
            }
        }

        /**
         * @return The width added to the parent
         */
        @JvmStatic
        fun layoutAtLeft(child: View?, left: Int, topBound: Int, bottomBound: Int, gravity: Int): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight
                val childTop = computeVerticalPosition(lp, childHeight, topBound, bottomBound, gravity)
                val childLeft = left + lp.leftMargin
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight)
                // For example, left 0, margins 5/5 and width 50 place the child at 5..55 and
                // return 60, which is the next left.
                return lp.leftMargin + childWidth + lp.rightMargin
            }
            return 0
        }

        /**
         * @return The width added to the parent.
         */
        @JvmStatic
        fun layoutAtRight(child: View?, right: Int, topBound: Int, bottomBound: Int, gravity: Int): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight
                val childTop = computeVerticalPosition(lp, childHeight, topBound, bottomBound, gravity)
                // Mirrors layoutAtLeft: the child's right edge sits one right margin in from the
                // bound. The returned width is positive, so layoutAtStart and layoutAtEnd negate
                // it wherever the cursor must move left.
                val childRight = right - lp.rightMargin
                child.layout(childRight - childWidth, childTop, childRight, childTop + childHeight)
                return lp.leftMargin + childWidth + lp.rightMargin
            }
            return 0
        }

        /**
         * @param isLayoutRtl whether the layout is right-to-left.
         *
         * @return Either the width added to the parent as left or the width subtracted from the parent as right.
         */
        fun layoutAtStart(child: View?, start: Int, topBound: Int, bottomBound: Int, gravity: Int, isLayoutRtl: Boolean): Int {
            // In RTL the start edge is the right side, so the child is placed from the right and
            // the negated width moves the start cursor leftward.
            return if (isLayoutRtl) {
                -layoutAtRight(child, start, topBound, bottomBound, gravity)
            } else {
                layoutAtLeft(child, start, topBound, bottomBound, gravity)
            }
        }

        /**
         * @return The height added to the given top
         */
        @JvmStatic
        fun layoutAtTop(child: View?, top: Int, leftBound: Int, rightBound: Int, gravity: Int): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight
                val childLeft = computeHorizontalPosition(child, lp, childWidth, leftBound, rightBound, gravity)
                // The returned height includes both margins, so adding it to top gives the top for
                // the next child stacked below.
                val childTop = top + lp.topMargin
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight)
                return lp.topMargin + childHeight + lp.bottomMargin
            }
            return 0
        }

        fun layoutTop(child: View?, top: Int, leftBound: Int, rightBound: Int, gravity: Int): Int = layoutAtTop(child, top, leftBound, rightBound, gravity)
        fun layoutLeft(child: View?, left: Int, topBound: Int, bottomBound: Int, gravity: Int): Int = layoutAtLeft(child, left, topBound, bottomBound, gravity)
        fun heightWithMargins(child: View?): Int = getMarginHeight(child)
        /**
         * Without this rename the getter would compile to getMarginHeight(View), which would clash
         * with the function of that name above.
         */
        @get:JvmName("marginHeightOf")
        val View.marginHeight: Int
            get() = getMarginHeight(this)

        fun measureChild(child: View?, customWidthMeasureSpec: Int, customHeightMeasureSpec: Int) {
            measureChildWithUsed(child, customWidthMeasureSpec, 0, customHeightMeasureSpec, 0)
        }

        /**
         * Despite its name, this only measures the child with no used space and does not call
         * layout.
         */
        fun layoutCentered(child: View?, customWidthMeasureSpec: Int, customHeightMeasureSpec: Int) = measureChild(child, customWidthMeasureSpec, customHeightMeasureSpec)

        fun measureChildWithUsed(child: View?, customWidthMeasureSpec: Int, widthUsed: Int, customHeightMeasureSpec: Int, heightUsed: Int) {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                // Margins plus used space are taken from the given spec before getChildMeasureSpec
                // applies the child's width. For example, an EXACTLY 300 spec with margins 10/10
                // and 50 used gives a MATCH_PARENT child EXACTLY 230. Unlike
                // ViewGroup.measureChildWithMargins, the parent's padding is not subtracted, so it
                // must already be out of the given spec.
                val childWidthMeasureSpec = ViewGroup.getChildMeasureSpec(customWidthMeasureSpec, lp.leftMargin + lp.rightMargin + widthUsed, lp.width)
                val childHeightMeasureSpec = ViewGroup.getChildMeasureSpec(customHeightMeasureSpec, lp.topMargin + lp.bottomMargin + heightUsed, lp.height)
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
            }
        }
    }
}
