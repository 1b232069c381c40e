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
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A video ad: its poster and title on a dark panel. Tapping it follows the ad's click.
 */
class VideoAdItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), FeedItemView {
    private val posterView: FLMediaView by bindView(R.id.image)
    private val titleView: TextView by bindView(R.id.title)
    private var item: FeedItem? = null

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun isCollapsible(): Boolean = false

    override fun bind(section: Section?, overridingSection: Section?, item: FeedItem) {
        this.item = item
        ImageLoader.create(context).load(item.availableImage).into(posterView)
        titleView.setTextOrGone(item.title)
        setOnClickListener {
            AdManager.logAdClick(item.clickTrackingUrls, item.flintAd)
        }
    }

    /** A blended ad takes the page's background instead of its own dark panel. */
    fun setBlend(blend: Boolean) {
        setBackgroundResource(if (blend) 0 else R.color.true_black)
    }
}
