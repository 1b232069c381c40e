/*
 * Abstract ConstraintLayout base for feed item views: bind stores the item and the post section,
 * then calls the subclass's bindContent to draw them. getItem reads the lateinit feedItem, so it
 * throws if called before bind. The view is never collapsible, ignores top offsets and accepts
 * whatever activation state it is offered.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import activation.ActivationListener

abstract class BaseSectionItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), FeedItemView, ActivationListener {
    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    protected lateinit var feedItem: FeedItem
    protected var section: Section? = null
    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun acceptsActive(active: Boolean): Boolean {
        return active
    }

    override fun bind(parent: Section?, post: Section, item: FeedItem) {
        feedItem = item
        // The parent argument is not kept; section always holds post.
        section = post
        bindContent()
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    abstract fun bindContent()
}
