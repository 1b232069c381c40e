/*
 * Sets left and right insets for items in a RecyclerView row, so neighbours share a gap split in
 * halves while the first and last items get edgeSpace on their outer side.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EdgeSpacingItemDecoration(horizontalSpace: Int, private val edgeSpace: Int = horizontalSpace) : RecyclerView.ItemDecoration() {
  /**
   * Integer division, so a horizontalSpace of 5 gives 2 and neighbours end up 4 apart.
   */
  private val halfHorizontalSpace: Int = horizontalSpace / 2

  override fun getItemOffsets(
          outRect: Rect, view: View,
          parent: RecyclerView, state: RecyclerView.State) {
    val adapter = parent.adapter ?: return
    val itemPosition = parent.getChildAdapterPosition(view)
    when (itemPosition) {
      // Matched first, so a lone item gets edgeSpace on its left but only half the gap on its
      // right.
      0 -> {
        outRect.set(edgeSpace, 0, halfHorizontalSpace, 0)
      }
      adapter.itemCount - 1 -> {
        outRect.set(halfHorizontalSpace, 0, edgeSpace, 0)
      }
      else -> {
        outRect.set(halfHorizontalSpace, 0, halfHorizontalSpace, 0)
      }
    }
  }
}
