package reorder

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets the user reorder the tiles of a list or grid by dragging them. The adapter moves its items
 * while a tile hovers (onMove) and is told once where the tile was dropped (onDrop). Tiles can't be
 * swiped away.
 */
open class ReorderTouchCallback(
    private val adapter: ReorderAdapter,
    private val layoutManager: RecyclerView.LayoutManager,
    private val longPressDragEnabled: Boolean,
) : ItemTouchHelper.Callback() {

    private var startDragPosition = RecyclerView.NO_POSITION

    interface ReorderAdapter {
        /** The dragged tile now hovers over another: move it there. */
        fun onMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)

        /** A drag started or ended (an ItemTouchHelper.ACTION_STATE_* value). */
        fun onSelectedChanged(actionState: Int)

        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean

        /** The tile that was picked up at startDragPosition has been dropped at dropPosition. */
        fun onDrop(startDragPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder)
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!adapter.canDrag(viewHolder)) {
            return makeMovementFlags(0, 0)
        }
        // A grid tile may move in every direction, a list row only up and down.
        val dragFlags = if (layoutManager is GridLayoutManager) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun isLongPressDragEnabled(): Boolean = longPressDragEnabled

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        adapter.canDrag(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter.onMove(viewHolder, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            startDragPosition = viewHolder.layoutPosition
        }
        adapter.onSelectedChanged(actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (startDragPosition != RecyclerView.NO_POSITION) {
            val dropPosition = viewHolder.layoutPosition
            adapter.onDrop(startDragPosition, viewHolder, dropPosition, viewHolder)
            startDragPosition = RecyclerView.NO_POSITION
        }
    }
}
