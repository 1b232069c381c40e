/*
 * Wraps a section item as a package row of the ITEM_SECTION view type. It copies the item's image,
 * author name and author image, section link, remote id and follower count, and it linkifies the
 * title of topic items.
 */
package app.ui.packages

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import ads2.TextLinkifier
import app.feed.SectionItem
import flipboard.model.FeedItem

class SectionPackageItem(item: SectionItem<FeedItem>, isInGroup: Boolean)
    : FeedItemRow<SectionItem<FeedItem>>(SectionFeedAdapter.Companion.ViewType.ITEM_SECTION, item, isInGroup) {
    override fun isExpanded(): Boolean = super.isExpanded()
    val image: ValidImage? = item.image
    val text: CharSequence = if (item.feedType == "topic") {
        ads2.TextLinkifier.linkify(item.title)
    } else {
        item.title
    }
    val label: String? = item.authorDisplayName
    val thumbnail: ValidImage? = item.authorImage
    private val link: ValidSectionLink = item.sectionLink
    private val linkUrl: String = link.remoteId
    private val pageCount: Int? = item.followers
}
