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
import text.ColorUtils

/**
 * An image item on a phone page: the picture with its title, on a dark background when the page
 * is inverted, and edge to edge when the page is full bleed.
 */
class ImageItemViewPhone(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), FeedItemView {
    private val imageView: FLMediaView by bindView(R.id.image)
    private val titleView: TextView by bindView(R.id.title)
    private var item: FeedItem? = null
    private var inverted = false
    private var fullBleed = false

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(topOffset: Int): Boolean = fullBleed

    override fun isCollapsible(): Boolean = false

    override fun bind(section: Section?, overridingSection: Section?, item: FeedItem) {
        this.item = item
        // A tap on the card opens the item its tag names (SectionView.onClick).
        tag = item
        ImageLoader.create(context).load(item.availableImage).into(imageView)
        val title = item.title
        titleView.text = title
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        setBackgroundResource(if (inverted) R.color.true_black else 0)
    }

    fun setIsFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
        val padding = if (fullBleed) 0 else resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(padding, padding, padding, padding)
    }

    companion object {
        /**
         * Whether the item's image is large enough to fill an area of the given share of the
         * screen's width and height.
         */
        @JvmStatic
        fun canFullBleed(item: FeedItem, areaWidth: Float, areaHeight: Float): Boolean {
            return item.canShowFullBleedImage((ColorUtils.screenWidth() * areaWidth).toInt(), (ColorUtils.screenHeight() * areaHeight).toInt())
        }
    }
}
