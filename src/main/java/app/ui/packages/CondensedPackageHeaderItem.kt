/*
 * Holds a cover item as a condensed package header, plus the follow button flag and whether the
 * author is verified.
 */
package app.ui.packages

import app.feed.SectionCoverItem
import app.ui.packages.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem

class CondensedPackageHeaderItem(
    coverItem: SectionCoverItem<FeedItem>,
    val showAuthorFollowButton: Boolean
) : CoverItemViewModel(ViewType.FEED_HEADER_PACKAGE_CONDENSED, coverItem) {
    val hasVerifiedAuthor = coverItem.legacyItem.verifiedType != null
}
