/*
 * Shows paged view-history entries in a list. onCreateViewHolder inflates one tiny item layout per
 * row, and onBindViewHolder fills it from the paged item, skipping null placeholders.
 * getVisibleItems reads the layout manager's visible range and returns the entities currently on
 * screen.
 */
package flipboard.history

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import app.history.ViewHistoryViewHolder
import ads2.ActionHandler
import flipboard.core.R
import flipboard.service.Section

class ViewHistoryAdapter(private val actionHandler: ActionHandler, private val layoutManager: LinearLayoutManager, private val section: Section) : PagingDataAdapter<ViewHistoryEntity, ViewHistoryViewHolder>(ViewHistoryEntity.Companion.ITEM_CALLBACK) {
    override fun onBindViewHolder(holder: ViewHistoryViewHolder, position: Int) {
        getItem(position)?.let { entity ->
            holder.bind(entity)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHistoryViewHolder {
        val root = LayoutInflater.from(parent.context)
                .inflate(R.layout.generic_item_tiny, parent, false)
        return ViewHistoryViewHolder(root, actionHandler, section)
    }

    fun getVisibleItems(extraItemsThreshold: Int = 0): List<ViewHistoryEntity> {
        if (itemCount == 0) {
            return emptyList()
        }

        // The visible range is widened by extraItemsThreshold on both sides, then clamped to the
        // loaded count; a NO_POSITION of -1 becomes 0. For example, visible rows 3..5 with a
        // threshold of 2 and 6 items give rows 1..5.
        val firstItem = (layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold).coerceIn(0, itemCount - 1)
        val lastItem = (layoutManager.findLastVisibleItemPosition() + extraItemsThreshold).coerceIn(0, itemCount - 1)
        return snapshot().items.subList(firstItem, lastItem + 1) // subList's end index is exclusive
    }
}
