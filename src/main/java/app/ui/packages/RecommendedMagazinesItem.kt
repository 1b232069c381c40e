package app.ui.packages

import app.feed.GroupItem
import flipboard.model.FeedItem

/**
 * A group of recommended magazines, shown as one carousel card.
 */
class RecommendedMagazinesItem(
    val franchiseItem: GroupItem<FeedItem>,
    val sectionItems: List<SectionPackageItem>
) :
    PackageItem(ViewType.RECOMMENDED_MAGAZINES_CARD, large = true, hasHeader = true, hasFooter = true)
