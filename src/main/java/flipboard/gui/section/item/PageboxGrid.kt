package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindView
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A pagebox shown as a grid of tiles, each the picture of an item and opening the item's section.
 */
class PageboxGrid(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), PageboxItem {
    private val titleView: TextView by bindView(R.id.title)
    private val gridView: GridLayout by bindView(R.id.pagebox_items)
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
        gridView.removeAllViews()
        for (entry in group.items.orEmpty()) {
            val tile = FLMediaView(context)
            ImageLoader.create(context).load(entry.availableImage).into(tile)
            val link = entry.detailSectionLink
            if (link != null) {
                tile.setOnClickListener { SectionLauncher.fromFeedLink(link).startActivity(context, "pageboxGrid") }
            }
            val params = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f))
            gridView.addView(tile, params)
        }
    }
}
