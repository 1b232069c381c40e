package ads2

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper

class HorizontalSnapHelper : LinearSnapHelper() {

    private var orientationHelper: OrientationHelper? = null

    /**
     * The helper is created on the first call and cached. Later calls return it even if a
     * different layout manager is passed.
     */
    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper? {
        if (orientationHelper == null) {
            orientationHelper = OrientationHelper.createHorizontalHelper(layoutManager)
        }
        return orientationHelper
    }

    // Return the difference between child's view & layout associated with RecyclerView
    private fun distanceToStart(targetView: View, orientationHelper: OrientationHelper): Int {
        return orientationHelper.getDecoratedStart(targetView) - orientationHelper.startAfterPadding
    }

    private fun findStartView(
        layoutManager: RecyclerView.LayoutManager,
        helper: OrientationHelper
    ): View? { // Provide the view to which the SnapHelper should snap to (first item to be displayed)
        // Returns null, meaning no snap, when firstChild is NO_POSITION or isLastItemVisible
        // holds.
        if (layoutManager is LinearLayoutManager) {
            val linearLayoutManager = layoutManager

            val firstChild = linearLayoutManager.findFirstVisibleItemPosition()

            val isLastItemVisible = linearLayoutManager.findLastCompletelyVisibleItemPosition() == linearLayoutManager.itemCount - 1
            if (firstChild == RecyclerView.NO_POSITION || isLastItemVisible) {
                return null
            }

            val child = linearLayoutManager.findViewByPosition(firstChild)
            // Keeps the first child only when its decorated end is positive and at least half of its
            // decorated measurement,
            // using integer division. With a measurement of 300, an end of 150 keeps it and 149 moves on to the
            // next position. With 301 the threshold is still 150.
            return if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2 && helper.getDecoratedEnd(child) > 0) {
                child
            } else {
                if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == linearLayoutManager.itemCount - 1) {
                    return null
                }
                linearLayoutManager.findViewByPosition(firstChild + 1)
            }
        }

        return super.findSnapView(layoutManager)
    }

    override fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View
    ): IntArray {

        val out = IntArray(2)

        // Any layout manager that cannot scroll horizontally is rejected with this exception.
        if (!layoutManager.canScrollHorizontally()) {
            throw IllegalStateException("Vertical linear layout managers are not supported")
        }

        // Only out[0] is set. out[1] stays 0 from IntArray initialisation, so there is never a
        // correction on the second axis.
        out[0] = distanceToStart(targetView, getOrientationHelper(layoutManager)!!)

        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager is LinearLayoutManager) {
            if (!layoutManager.canScrollHorizontally()) {
                throw IllegalStateException("Vertical linear layout managers are not supported")
            }
            return findStartView(layoutManager, getOrientationHelper(layoutManager)!!)
        }

        return super.findSnapView(layoutManager)
    }
}
