/*
 * Builds the home carousel cover card from a list of feed items. Each item is wrapped in a
 * FeedItemSummary and ordered by cover image area into carouselItems, and the companion decides
 * which item kinds may join the cover.
 */
package app.ui.packages

import app.feed.AbstractVideoItem
import app.feed.AlbumItem
import app.feed.AudioItem
import app.feed.ValidItem
import app.feed.GalleryItem
import app.feed.ImageItem
import app.feed.SectionItem
import app.feed.StatusItem
import flipboard.model.FeedItem

class HomeCarouselItem(override val items: List<ValidItem<FeedItem>>) :
    BasePackageItem(
        viewType = SectionFeedAdapter.Companion.ViewType.ITEM_HOME_CAROUSEL_COVER,
        pinSafe = true,
        collapsible = false,
        expandable = false,
    ), FeedItemMarker, HasContentItems, FeedCard, CarouselItemBase {

    private var selected = false

    override fun setExpanded(expanded: Boolean) {
        selected = expanded
    }

    override fun isExpanded(): Boolean {
        return selected
    }

    // larger cover images come first
    private class CoverSizeComparator : Comparator<FeedItemSummary> {
        /**
         * The swapped arguments give descending order, and a missing image counts as 0. So an
         * 800x600 cover (480000) comes before a 400x400 one (160000), and imageless items go last.
         */
        override fun compare(lhs: FeedItemSummary, rhs: FeedItemSummary): Int {
            val lhsCoverImage = lhs.image
            val lhsCoverSize = if (lhsCoverImage != null) lhsCoverImage.width * lhsCoverImage.height else 0
            val rhsCoverImage = rhs.image
            val rhsCoverSize = if (rhsCoverImage != null) rhsCoverImage.width * rhsCoverImage.height else 0
            return compareValues(rhsCoverSize, lhsCoverSize)
        }
    }
    
    /**
     * Computed once at construction; the stable sort keeps feed order for equal areas.
     */
    val carouselItems = items.map(::FeedItemSummary).sortedWith(CoverSizeComparator())

    companion object {
        fun isCoverEligible(item: ValidItem<FeedItem>): Boolean =
            item is GalleryItem<*> || item is AudioItem<*> || item is AbstractVideoItem<*>
                    || item is AlbumItem<*> || item is ImageItem<*> || item is StatusItem<*> || item is SectionItem<*>

        fun isEligible(item: ValidItem<FeedItem>): Boolean = isCoverEligible(item)
    }
}
