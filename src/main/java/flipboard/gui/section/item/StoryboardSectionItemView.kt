package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A storyboard in a page: its cover picture with its title over it. Tapping it opens the
 * storyboard.
 */
class StoryboardSectionItemView(context: Context) : FrameLayout(context), FeedItemView {
    private val coverView = FLMediaView(context)
    private val titleView = TextView(context)
    private var item: FeedItem? = null

    init {
        addView(coverView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun isCollapsible(): Boolean = false

    override fun bind(section: Section?, overridingSection: Section?, item: FeedItem) {
        this.item = item
        val storyboard = item.refersTo ?: item
        ImageLoader.create(context).load(storyboard.availableImage).into(coverView)
        titleView.setTextOrGone(storyboard.title)
        val link = storyboard.detailSectionLink
        if (link != null) {
            setOnClickListener { SectionLauncher.fromFeedLink(link).startActivity(context, "storyboard") }
        } else {
            setOnClickListener(null)
        }
    }
}
