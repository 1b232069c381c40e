package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section

/**
 * A pagebox shown as a list: its title, then one row per item, each opening the item's section.
 */
class PageboxList(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), PageboxItem {
    private val titleView: TextView by bindView(R.id.title)
    private val rowsView: LinearLayout by bindView(R.id.pagebox_items)
    private var item: FeedItem? = null

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun isCollapsible(): Boolean = false

    override fun bind(section: Section?, overridingSection: Section?, item: FeedItem) {
        this.item = item
    }

    override fun setPagebox(group: SidebarGroup) {
        titleView.setTextOrGone(group.title)
        rowsView.removeAllViews()
        for (entry in group.items.orEmpty()) {
            val row = TextView(context)
            row.text = entry.title
            val link = entry.detailSectionLink
            if (link != null) {
                row.setOnClickListener { SectionLauncher.fromFeedLink(link).startActivity(context, "pageboxList") }
            }
            rowsView.addView(row)
        }
    }
}
