package ads2

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.q_2
import androidx.recyclerview.widget.u_2

class HorizontalSnapHelper : q_2() {

    private var orientationHelper: u_2? = null

    /**
     * The helper is created on the first call and cached. Later calls return it even if a
     * different layout manager is passed.
     */
    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): u_2? {
        if (orientationHelper == null) {
            orientationHelper = u_2.a(layoutManager)
        }
        return orientationHelper
    }

    // Return the difference between child's view & layout associated with RecyclerView
    private fun distanceToStart(targetView: View, orientationHelper: u_2): Int {
        return orientationHelper.g(targetView) - orientationHelper.n()
    }

    private fun findStartView(
        layoutManager: RecyclerView.LayoutManager,
        helper: u_2
    ): View? { // Provide the view to which the SnapHelper should snap to (first item to be displayed)
        // Returns null, meaning no snap, when firstChild is NO_POSITION or isLastItemVisible
        // holds.
        if (layoutManager is LinearLayoutManager) {
            val linearLayoutManager = layoutManager

            val firstChild = linearLayoutManager.g2()

            val isLastItemVisible = linearLayoutManager.h2() == linearLayoutManager.a() - 1
            if (firstChild == RecyclerView.NO_POSITION || isLastItemVisible) {
                return null
            }

            val child = linearLayoutManager.I(firstChild)
            // Keeps the first child only when d(child) is positive and at least half of e(child),
            // using integer division. With e = 300, d = 150 keeps it and d = 149 moves on to the
            // next position. With e = 301 the threshold is still 150.
            return if (helper.d(child) >= helper.e(child) / 2 && helper.d(child) > 0) {
                child
            } else {
                if (linearLayoutManager.h2() == linearLayoutManager.a() - 1) {
                    return null
                }
                linearLayoutManager.I(firstChild + 1)
            }
        }

        return super.findSnapView(layoutManager)
    }

    override fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View
    ): IntArray {

        val out = IntArray(2)

        // Any layout manager for which q() is false is rejected with this exception.
        if (!layoutManager.q()) {
            throw IllegalStateException("Vertical linear layout managers are not supported")
        }

        // Only out[0] is set. out[1] stays 0 from IntArray initialisation, so there is never a
        // correction on the second axis.
        out[0] = distanceToStart(targetView, getOrientationHelper(layoutManager)!!)

        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager is LinearLayoutManager) {
            if (!layoutManager.q()) {
                throw IllegalStateException("Vertical linear layout managers are not supported")
            }
            return findStartView(layoutManager, getOrientationHelper(layoutManager)!!)
        }

        return super.findSnapView(layoutManager)
    }
}
