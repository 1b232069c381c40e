/*
 * Wraps a section cover item for the magazine feed header view type, with a flag telling the view
 * to suppress the cover image.
 */
package app.ui.packages

import app.feed.SectionCoverItem
import flipboard.model.FeedItem

class MagazineCoverItem(coverItem: SectionCoverItem<FeedItem>, shouldSuppressMagazineSectionCoverImage: Boolean) :
    CoverItemViewModel(
        viewType = SectionFeedAdapter.Companion.ViewType.FEED_HEADER_MAGAZINE,
        coverItem = coverItem
    ) {

    val suppressCoverImage = shouldSuppressMagazineSectionCoverImage
}
