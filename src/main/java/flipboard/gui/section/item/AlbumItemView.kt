package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * An album: its title, the first pictures of its items side by side, and who posted it.
 */
class AlbumItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), FeedItemView {
    private val titleView: TextView by bindView(R.id.title)
    private val imagesView: LinearLayout by bindView(R.id.album_images)
    private val attributionView: TextView by bindView(R.id.attribution)
    private var item: FeedItem? = null

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun isCollapsible(): Boolean = false

    override fun bind(section: Section?, overridingSection: Section?, item: FeedItem) {
        this.item = item
        titleView.setTextOrGone(item.title)
        attributionView.setTextOrGone(item.authorDisplayName ?: item.sourceDomain)
        imagesView.removeAllViews()
        item.items.orEmpty().mapNotNull { it.availableImage }.take(MAX_IMAGES).forEach { image ->
            val imageView = FLMediaView(context)
            imagesView.addView(imageView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            ImageLoader.create(context).load(image).into(imageView)
        }
    }

    companion object {
        private const val MAX_IMAGES = 3
    }
}
