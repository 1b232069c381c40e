package app.ui.packages

import ads2.ActionHandler
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Binds an item's attribution row inside [container]: who it is from (the author, else the source
 * domain), a pinned tag, and the optional overflow ("dots") and share buttons. Pinned items show
 * no source URL; with neither author nor source the row is hidden.
 */
class LinkBinder(
    private val section: Section,
    private val container: View,
    private val actionHandler: ActionHandler,
    private val showDots: Boolean,
    private val showShare: Boolean = false,
) {
    private val attributionView: TextView = container.findViewById(R.id.link_binder_attribution)
    private val pinnedTag: View = container.findViewById(R.id.link_binder_pinned_tag)
    private val dotsButton: View = container.findViewById(R.id.link_binder_dots)
    private val shareButton: View = container.findViewById(R.id.link_binder_share)

    /** True when the last bound item had nothing to attribute, so the row is hidden. */
    var isHidden: Boolean = false
        private set

    fun bind(item: FeedItem, pinned: Boolean) {
        val attribution = item.authorDisplayName ?: if (pinned) null else item.sourceDomain
        isHidden = attribution.isNullOrBlank()
        container.visibility = if (isHidden) View.GONE else View.VISIBLE
        attributionView.text = attribution
        pinnedTag.visibility = if (pinned) View.VISIBLE else View.GONE

        dotsButton.visibility = if (showDots) View.VISIBLE else View.GONE
        dotsButton.setOnClickListener { actionHandler.openOverflowMenu(item, it, true, true, showShare) }
        shareButton.visibility = if (showShare) View.VISIBLE else View.GONE
        shareButton.setOnClickListener { actionHandler.openItemShare(item) }
    }

    /** The publisher avatar beside the row is hidden together with the row. */
    fun shouldHideAvatar(): Boolean = isHidden
}
