package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A list item on a tablet page: its title and, under it, the titles of the items it lists.
 */
class ListItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), FeedItemView {
    private val titleView: TextView by bindView(R.id.title)
    private val entriesView: LinearLayout by bindView(R.id.list_entries)
    private var item: FeedItem? = null

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun isCollapsible(): Boolean = false

    override fun bind(section: Section?, overridingSection: Section?, item: FeedItem) {
        this.item = item
        titleView.setTextOrGone(item.title)
        entriesView.removeAllViews()
        for (entry in item.items.orEmpty()) {
            val entryView = TextView(context)
            entryView.text = entry.title
            entriesView.addView(entryView)
        }
    }
}
