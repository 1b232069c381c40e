/*
 * Adds two helpers: one collects view holders for fully visible list rows, and one sets relative
 * margins.
 */
package flipboard.gui

import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Returns an empty list unless the list has a LinearLayoutManager and a non-empty adapter. Holders
 * that are not attached are skipped.
 */
fun RecyclerView.currentCompletelyVisibleViewHolders(): List<RecyclerView.ViewHolder> {
    val layoutManager = layoutManager
    val adapter = adapter
    val holders = mutableListOf<RecyclerView.ViewHolder>()

    if (layoutManager is LinearLayoutManager && adapter != null && adapter.itemCount > 0) {
        val max = adapter.itemCount - 1
        // Clamping turns NO_POSITION (-1) into 0. So when no row is fully visible, only position 0
        // is looked up.
        val first = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, max)
        val last = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, max)

        for (i in first..last) {
            val holder = findViewHolderForAdapterPosition(i)
            if (holder != null) {
                holders.add(holder)
            }
        }
    } else {
        return emptyList()
    }
    return holders
}

/**
 * Start and end margins are set, then resolved for the given layout direction.
 */
fun ViewGroup.MarginLayoutParams.setMargins(start: Int, top: Int, end: Int, bottom: Int) {
    setMarginStart(start)
    topMargin = top
    setMarginEnd(end)
    bottomMargin = bottom
    resolveLayoutDirection(layoutDirection)
}
