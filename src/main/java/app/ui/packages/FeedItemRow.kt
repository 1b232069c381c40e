/*
 * Base package row that wraps one valid feed item and always turns on the big-screen inset and the
 * refresh message, while subclasses pick the view type and the full-page flag. Expansion is stored
 * in a mutable flag that setExpanded writes and isExpanded reads.
 */
package app.ui.packages

import app.feed.ValidItem
import flipboard.model.FeedItem

/**
 * A base class for package items built from a single [ValidItem].
 */
abstract class FeedItemRow<T : ValidItem<FeedItem>>(viewType: ViewType,
                                                    val item: T,
                                                    private val inGroup: Boolean,
                                                    isFullPage: Boolean = false) : PackageItem(viewType, isFullPage = isFullPage, insetForBigScreen = true, shouldShowRefreshMessage = true), Pinnable, FeedCard, CarouselItemBase {

    private var selected: Boolean = false

    override fun setExpanded(expanded: Boolean) {
        selected = expanded
    }

    override fun isExpanded(): Boolean {
        return selected
    }

    /**
     * Pinning is fixed by the inGroup argument at construction and does not change when the row
     * expands.
     */
    override val isPinned: Boolean get() = inGroup
}
