package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import text.dpToPx

class GridSpacingItemDecoration(
        context: Context,
        private val spanCount: Int,
        private val horizontalSpacingPx: Int = context.dpToPx(2f),
        private val verticalSpacingPx: Int = context.dpToPx(2f)) : RecyclerView.ItemDecoration() {
  override fun getItemOffsets(outRect: Rect,
                              view: View, parent: RecyclerView, state: RecyclerView.State) {
    val adapterPosition = parent.getChildAdapterPosition(view)
    parent.layoutManager?.let {
      // Other layout managers get no offsets from this decoration.
      if (it !is GridLayoutManager) return
      val gridLayoutManager = it
      val columnIndex = gridLayoutManager.spanSizeLookup.getSpanIndex(adapterPosition, spanCount)
      val spanSize = gridLayoutManager.spanSizeLookup.getSpanSize(adapterPosition)

      // Split the horizontal spacing across the columns so that every column keeps the same width,
      // taking the span size of the item into account for its right edge.
      val left = (columnIndex % spanCount) * horizontalSpacingPx / spanCount
      // Example with spanCount 3 and 6 px spacing: column 0 gets 0/4, column 1 gets 2/2, column 2
      // gets 4/0. Each item loses 4 px, so all columns keep the same width.
      val right = horizontalSpacingPx - ((columnIndex + spanSize - 1) % spanCount + 1) * horizontalSpacingPx / spanCount

      // Flip these for RTL
      if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
        outRect.left = right
        outRect.right = left
      } else {
        outRect.left = left
        outRect.right = right
      }

      // Add top margin to all items not in the first row
      if (adapterPosition > columnIndex) {
        outRect.top = verticalSpacingPx
      }
    }
  }

  companion object
}
