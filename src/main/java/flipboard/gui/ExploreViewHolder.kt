/*
 * Holds either an explore page's ListView, found by id in the inflated layout, or the view of a
 * SubTabController presenter that binding drives directly.
 */
package flipboard.gui

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R

sealed class ExploreViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    class ExploreListViewHolder(itemView: View): ExploreViewHolder(itemView) {
        val listView: ListView =  itemView.findViewById(R.id.explore_tab_list_view)
    }

    class PresenterViewHolder(val presenter: SubTabController) : ExploreViewHolder(presenter.view)

    companion object {
        const val SPAN_COUNT = 8
    }
}
