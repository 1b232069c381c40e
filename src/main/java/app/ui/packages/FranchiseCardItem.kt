/*
 * Pairs a franchise group with section items as a large RECOMMENDED_TOPICS_CARD item with header
 * and footer.
 */
package app.ui.packages

import app.feed.GroupItem
import flipboard.model.FeedItem

class FranchiseCardItem(
    val franchiseItem: GroupItem<FeedItem>,
    private val sectionItems: List<SectionPackageItem>
) :
    PackageItem(SectionFeedAdapter.Companion.ViewType.RECOMMENDED_TOPICS_CARD, large = true, hasHeader = true, hasFooter = true)
