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
 * A post in a numbered section: its place in the section, then its title and excerpt.
 */
class PostItemEnumeratedView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), FeedItemView {
    private val numberView: TextView by bindView(R.id.number)
    private val titleView: TextView by bindView(R.id.title)
    private val excerptView: TextView by bindView(R.id.excerpt)
    private var item: FeedItem? = null

    /** The post's place in the section, counted from 1. */
    var number: Int = 0
        set(value) {
            field = value
            numberView.text = value.toString()
        }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun isCollapsible(): Boolean = false

    override fun bind(section: Section?, overridingSection: Section?, item: FeedItem) {
        this.item = item
        titleView.setTextOrGone(item.title)
        excerptView.setTextOrGone(item.excerptText)
    }
}
