/*
 * Holds a cover item as a full package feed header, with flags for the author follow button and
 * for hiding brackets.
 */
package app.ui.packages

import app.feed.SectionCoverItem
import app.ui.packages.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem

class FeedHeaderPackageItem(
    coverItem: SectionCoverItem<FeedItem>,
    val showAuthorFollowButton: Boolean,
    val hideBrackets: Boolean
) : CoverItemViewModel(ViewType.FEED_HEADER_PACKAGE, coverItem)
