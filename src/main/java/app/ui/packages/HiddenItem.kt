/*
 * Placeholder row standing in for a hidden feed row. It copies that row's full-page flag, divider
 * permissions and pinned state, and adds a message resource id and its own expanded flag.
 */
package app.ui.packages

import app.feed.ValidItem

import flipboard.model.FeedItem

class HiddenItem(originalItem: FeedItemRow<out ValidItem<FeedItem>>, val messageResId: Int) : BasePackageItem(SectionFeedAdapter.Companion.ViewType.HIDDEN_ITEM, originalItem.isFullPage, originalItem.allowsTopDivider(), originalItem.allowsBottomDivider()), Pinnable, FeedCard {
    /**
     * Unchecked cast that drops the out-projection.
     */
    val originalItem = originalItem as FeedItemRow<ValidItem<FeedItem>>

    override val isPinned: Boolean = originalItem.isPinned
    private var expanded = false

    override fun setExpanded(expanded: Boolean) = run {
        this.expanded = expanded
    }

    override fun isExpanded(): Boolean = expanded
}
