/*
 * Calls onLoadMore when the last visible item of a RecyclerView comes within five positions of the
 * item count, and then holds off further calls until the layout manager's item count grows. A
 * shrinking count or a call to reset restarts the tracking.
 */
package flipboard.gui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class EndlessScrollListener(
    private val layoutManager: RecyclerView.LayoutManager,
    private val onLoadMore: () -> Unit
) : RecyclerView.OnScrollListener() {
    private var previousTotal = 0
    private var loading = false
    private val visibleThreshold = 5
    private var page = 0
    private var startPage = 0
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        var lastVisibleItem = 0
        if (layoutManager is StaggeredGridLayoutManager) {
            // A staggered grid reports one last position per span, and the largest one is used.
            // Other layout managers leave the value at 0.
            lastVisibleItem = layoutManager.findLastVisibleItemPositions(null).maxOrNull() ?: 0
        } else if (layoutManager is LinearLayoutManager){
            lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        }
        val totalItemCount = layoutManager.itemCount
        // A shrinking count means the data was replaced. With zero items, it waits for the count
        // to grow instead of asking for a load.
        if (totalItemCount < previousTotal) {
            page = startPage
            previousTotal = totalItemCount
            if (totalItemCount == 0) {
                loading = true
            }
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }
        // With 20 items, a last visible position of 15 gives 20, which is not above 20, so nothing
        // happens; 16 gives 21 and starts a load.
        if (!loading && (lastVisibleItem + visibleThreshold) > totalItemCount) {
            loading = true
            page++
            onLoadMore()
        }
    }

    fun reset() {
        page = startPage
        previousTotal = 0
        // Because previousTotal is 0 and loading is set, no request fires until the count rises
        // above zero again.
        loading = true
    }
}
