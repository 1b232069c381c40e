/*
 * Snapshots a storyboard section item into the storyboard row's fields at construction: image,
 * title, author name and image, section tile image, and sponsorship.
 */
package app.ui.packages

import ads2.TextLinkifier
import app.feed.SectionItem
import app.ui.packages.SectionFeedAdapter.Companion.ViewType
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import flipboard.model.Image

class StoryboardItemViewModel(item: SectionItem<FeedItem>, isInGroup: Boolean) :
    FeedItemRow<SectionItem<FeedItem>>(ViewType.ITEM_SECTION_STORYBOARD, item, isInGroup, false) {

    private val image: ValidImage? = item.image

    /**
     * Topic feeds get their title reformatted. Every other feed type uses item.title unchanged.
     */
    private val title: CharSequence =
        if (item.feedType == "topic") TextLinkifier.formatTopicTitle(item.title) else item.title

    private val key: String? = item.authorDisplayName

    private val tileImage: ValidImage? = item.authorImage

    val sectionTileImage: Image? = item.feedItem.section?.tileImage

    /**
     * Prefers the item that this one refers to when it is set, so isSponsored reads that
     * referenced item.
     */
    val feedItem: FeedItem = item.feedItem.refersTo ?: item.feedItem

    /** A storyboard a brand sponsors shows the sponsor header above it. */
    val isSponsored: Boolean = feedItem.isSponsoredByBrand
}
