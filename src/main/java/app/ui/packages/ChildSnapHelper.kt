package app.ui.packages

import android.view.View
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

class ChildSnapHelper(private val canSnapToChild: (View) -> Boolean) : LinearSnapHelper() {

    private var orientationHelper: OrientationHelper? = null

    /**
     * Returns null when P() is 0 or when canSnapToChild rejects every child.
     */
    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        var view: View?
        val numChildren = layoutManager.childCount
        if (numChildren == 0) {
            view = null
        } else {
            view = null
            val orientationHelper = getOrientationHelper(layoutManager)
            val halfNumChildren: Int
            if (layoutManager.clipToPadding) {
                // Example: startAfterPadding of 0 and totalSpace of 1000 give a target of 500.
                halfNumChildren = orientationHelper.startAfterPadding + orientationHelper.totalSpace / 2
            } else {
                halfNumChildren = orientationHelper.end / 2
            }

            var closestDistance = Integer.MAX_VALUE
            for (i in 0 until numChildren) {
                val child = layoutManager.getChildAt(i)
                if (child == null || !canSnapToChild(child)) {
                    continue
                }

                // With the target at 500, a child where g is 300 and e is 200 lies 100 away.
                val distance = Math.abs(orientationHelper.getDecoratedStart(child) + orientationHelper.getDecoratedMeasurement(child) / 2 - halfNumChildren)
                // Strict comparison keeps the earlier child when two lie at the same distance.
                if (distance < closestDistance) {
                    view = child
                    closestDistance = distance
                }
            }
        }
        return view
    }

    override fun onFling(velocityX: Int, velocityY: Int): Boolean {
        // Flings are never consumed here.
        return false
    }

    /**
     * Helper for getting the OrientationHelper for a particular LayoutManager.
     *
     * @param layoutManager a RecyclerView LayoutManager
     * @return an OrientationHelper for the LayoutManager
     */
    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        // The cached helper is reused only while it belongs to this layoutManager; otherwise a new
        // one is made and cached.
        return orientationHelper?.let { orientationHelper ->
            if (orientationHelper.layoutManager == layoutManager) orientationHelper else null
        }
            ?: OrientationHelper.createVerticalHelper(layoutManager).also {
                this.orientationHelper = it
            }
    }
}
