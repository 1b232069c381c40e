package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * An activity item: a line telling what someone did, above the view of the item it refers to.
 */
class ActivityItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), FeedItemView {
    private val headerView: TextView by bindView(R.id.activity_text)
    private val childContainer: ViewGroup by bindView(R.id.activity_child_container)
    private var item: FeedItem? = null

    /** The view of the item this activity refers to. */
    var childView: FeedItemView? = null
        set(value) {
            field = value
            childContainer.removeAllViews()
            value?.view?.let { childContainer.addView(it) }
        }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun isCollapsible(): Boolean = false

    override fun bind(section: Section?, overridingSection: Section?, item: FeedItem) {
        this.item = item
        headerView.setTextOrGone(item.text ?: item.title)
        val refersTo = item.refersTo
        if (refersTo != null) {
            childView?.bind(section, overridingSection, refersTo)
        }
    }
}
