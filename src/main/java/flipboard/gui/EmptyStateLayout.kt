/*
 * Shows either a list or an empty-state message, never both: setEmpty flips their visibility in
 * opposite directions, and callers reach the list through getActivePageRecyclerViewWrapper.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.core.R

class EmptyStateLayout(context: Context) : FrameLayout(context) {
    private val recyclerView: ActivePageRecyclerViewWrapper
    private val emptyStateView: TextView

    init {
        // Inflating with this layout as root attaches the children here, so the findViewById calls
        // below can resolve them.
        inflate(context, R.layout.list_with_empty_state, this)
        recyclerView = findViewById(R.id.empty_list_state_recycler_view)
        emptyStateView = findViewById(R.id.empty_list_state_empty_state_view)
    }

    fun setEmpty(isEmpty: Boolean) {
        emptyStateView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    fun getActivePageRecyclerViewWrapper(): ActivePageRecyclerViewWrapper {
        return recyclerView
    }
}
