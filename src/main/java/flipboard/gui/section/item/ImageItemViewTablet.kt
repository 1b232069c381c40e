package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * An image item on a tablet page: the picture with its title and, below, who posted it.
 */
class ImageItemViewTablet(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), FeedItemView {
    private val imageView: FLMediaView by bindView(R.id.image)
    private val titleView: TextView by bindView(R.id.title)
    private val attributionView: TextView by bindView(R.id.attribution)
    private var item: FeedItem? = null

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun isCollapsible(): Boolean = false

    override fun bind(section: Section?, overridingSection: Section?, item: FeedItem) {
        this.item = item
        // A tap on the card opens the item its tag names (SectionView.onClick).
        tag = item
        ImageLoader.create(context).load(item.availableImage).into(imageView)
        titleView.setTextOrGone(item.title)
        attributionView.setTextOrGone(item.authorDisplayName ?: item.sourceDomain)
    }
}

/** Shows [text], or hides the view when there is none. */
internal fun TextView.setTextOrGone(text: CharSequence?) {
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}
