/*
 * Contract for a view that collapses by a percentage over a distance and reports dismissal.
 */
package flipboard.gui

import android.view.View

interface Floater<T: View> {
    fun getView(): T

    fun getCollapseDistance(): Int

    fun setCollapsePercent(percentCollapsed: Float)

    fun setOnFloaterDismissListener(listener: FloaterPositionListener)
}
