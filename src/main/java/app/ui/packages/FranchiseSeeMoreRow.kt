/*
 * "See more" package row for a franchise group item. It tracks expansion in a mutable flag and
 * always reports itself as pinned, because inGroup is fixed to true.
 */
package app.ui.packages

import app.feed.GroupItem
import flipboard.model.FeedItem

class FranchiseSeeMoreRow(val franchiseItem: GroupItem<FeedItem>) :
    PackageItem(
        viewType = ViewType.SEE_MORE,
        isFullPage = false,
        insetForBigScreen = true,
        shouldShowRefreshMessage = true
    ), Pinnable, Collapsible {
    private var selected: Boolean = false
    private val inGroup = true

    override fun setExpanded(expanded: Boolean) {
        selected = expanded
    }

    override fun isExpanded(): Boolean {
        return selected
    }

    override val isPinned: Boolean get() = inGroup
}
