/*
 * Adapts a FollowDiscoveryListView to the feed's FeedItemView interface. bind stores the section
 * and converts the feed item into a FranchiseItem that drives the list's topics. When the view
 * becomes active, it reports the item as shown to an optional tracker and stamps the section's
 * last-shown time.
 */
package app.community

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.flipboard.data.models.FranchiseItem
import flipboard.core.R
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import activation.ActivationListener

class FollowDiscoveryListHolder(context: Context, parent: ViewGroup?) : FeedItemView, ActivationListener {

    private val listView: FollowDiscoveryListView =
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list, parent, false) as FollowDiscoveryListView
    /**
     * Read only in onVisibilityChanged behind the item check, and bind sets it before the item, so
     * it is initialized whenever it is read.
     */
    private lateinit var section: Section
    private var itemHolder: FranchiseItem<FeedItem>? = null
    private var listener: SectionViewUsageTracker? = null

    fun setListener(listener: SectionViewUsageTracker?) {
        this.listener = listener
    }

    override fun getView(): View = listView

    override fun setTopOffset(offset: Int): Boolean = false

    override fun onVisibilityChanged(active: Boolean): Boolean {
        val item = getItem()
        if (item != null && active) {
            listener?.trackItemShown(
                section, item, "pageboxList",
                "recommended_topics", item.itemInsertIndex
            )
            section.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
        // Returns the active flag unchanged; calls with active false only pass it through.
        return active
    }

    override fun getItem(): FeedItem? = itemHolder?.legacyItem as FeedItem?

    override fun bind(parentSection: Section?, section: Section, feedItem: FeedItem) {
        this.section = section
        // The cast requires toValidItem to return a FranchiseItem; any other result, null
        // included, throws.
        itemHolder = feedItem.toValidItem() as FranchiseItem<FeedItem>
        itemHolder?.let {
            listView.updateTopics(section, it)
        }
    }

    override fun isCollapsible(): Boolean {
        return false
    }
}
