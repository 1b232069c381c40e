package flipboard.gui

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Adds top margin to the items in the first row of the grid.
 * [spanCount] is the number of columns in the grid.
 * [spacingHeight] in pixels is the margin that will be added.
 */
class FirstRowSpacingItemDecoration(
    private val spanCount: Int,
    private val spacingHeight: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only views whose adapter position is below spanCount get the top margin. With
        // spanCount 3, that means values 0, 1 and 2.
        val top = if (parent.getChildAdapterPosition(view) < spanCount) spacingHeight else 0
        outRect.set(0, top, 0, 0)
    }
}
