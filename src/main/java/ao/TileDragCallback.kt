package ao

import androidx.recyclerview.widget.RecyclerView
import reorder.ReorderTouchCallback

/**
 * The drag-to-reorder callback of the section grid, under the names the grid's adapter uses.
 */
class TileDragCallback(listener: Listener, layoutManager: RecyclerView.LayoutManager, longPressDragEnabled: Boolean) :
    ReorderTouchCallback(listener, layoutManager, longPressDragEnabled) {

    interface Listener : ReorderTouchCallback.ReorderAdapter {
        fun canDragViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean

        fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)

        fun onDragStateChanged(actionState: Int)

        fun onMoveDragged(startDragPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder)

        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean = canDragViewHolder(viewHolder)

        override fun onMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) =
            onItemMoved(draggedViewHolder, hoverOverViewHolder)

        override fun onSelectedChanged(actionState: Int) = onDragStateChanged(actionState)

        override fun onDrop(startDragPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) =
            onMoveDragged(startDragPosition, draggedItemViewHolder, dropPosition, dropPositionViewHolder)
    }
}
