package app.ui.packages

import app.feed.ValidItem
import app.feed.GroupItem
import app.feed.SectionItem
import flipboard.model.FeedItem

/**
 * A group shown as one horizontal carousel of its section links, with the group's title and
 * description above it.
 */
class CarouselPackageItem(val group: GroupItem<FeedItem>, sectionItems: List<SectionItem<FeedItem>>) :
    PackageItem(ViewType.FRANCHISE_CAROUSEL, insetForBigScreen = true), HasContentItems, CarouselItemBase {

    override val items: List<ValidItem<FeedItem>> = sectionItems

    val title: String? = group.title

    val text: String? = group.description
}
