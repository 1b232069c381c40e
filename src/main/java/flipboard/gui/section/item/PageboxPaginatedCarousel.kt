package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindView
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A pagebox shown as a carousel paged one item at a time: the item's picture and title, opening
 * its section.
 */
class PageboxPaginatedCarousel(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), PageboxItem {
    private val titleView: TextView by bindView(R.id.title)
    private val pagerView: ViewPager by bindView(R.id.pagebox_items)
    private var item: FeedItem? = null
    private var entries: List<FeedItem> = emptyList()

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun isCollapsible(): Boolean = false

    /** The carousel's pages come from the pagebox; a null item leaves them as they are. */
    override fun bind(section: Section?, overridingSection: Section?, item: FeedItem?) {
        this.item = item
    }

    override fun setPagebox(group: SidebarGroup) {
        titleView.setTextOrGone(group.title)
        entries = group.items.orEmpty()
        pagerView.adapter = object : PagerAdapter() {
            override fun getCount(): Int = entries.size

            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val entry = entries[position]
                val page = LinearLayout(context).apply { orientation = VERTICAL }
                val image = FLMediaView(context)
                page.addView(image, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
                ImageLoader.create(context).load(entry.availableImage).into(image)
                val title = TextView(context)
                title.text = entry.title
                page.addView(title)
                val link = entry.detailSectionLink
                if (link != null) {
                    page.setOnClickListener { SectionLauncher.fromFeedLink(link).startActivity(context, "pageboxCarousel") }
                }
                container.addView(page)
                return page
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
    }
}
