package app.ui.packages

import app.feed.FeedItem2
import app.feed.ImageItem
import app.feed.StatusItem
import app.ui.packages.SectionFeedAdapter.Companion.ViewType
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

/**
 * Default parameters are evaluated in order, so image exists before resolvedSize uses it. The
 * resolved size, not the requested one, picks the view type and full-bleed flag.
 */
class PackageImageItem(
    item: ImageItem<FeedItem>,
    size: FeedItem2.DisplaySize,
    isInGroup: Boolean,
    parentWidth: Int,
    parentHeight: Int,
    val image: ValidImage = item.image,
    resolvedSize: FeedItem2.DisplaySize = resolveItemSize(item, image, size, parentWidth, parentHeight)
) : FeedItemRow<ImageItem<FeedItem>>(
    viewType = viewTypeFor(resolvedSize),
    item = item,
    inGroup = isInGroup,
    isFullPage = resolvedSize == FeedItem2.DisplaySize.FullPage
) {
    val headline: String? = item.title
    val sectionLink: ValidSectionLink? = item.authorSectionLink
    val authorName: String? = item.authorDisplayName
    val subtitle: String? = item.sourceDomain
    val itemData: StatusItem<FeedItem>? = item.captionItem

    companion object FACTORY {
        /**
         * Small, Medium and Large share one image view type, and only FullPage gets its own. Any
         * other size throws IllegalStateException.
         */
        fun viewTypeFor(size: FeedItem2.DisplaySize): SectionFeedAdapter.Companion.ViewType = when (size) {
            FeedItem2.DisplaySize.Small -> ViewType.ITEM_IMAGE
            FeedItem2.DisplaySize.Medium -> ViewType.ITEM_IMAGE
            FeedItem2.DisplaySize.Large -> ViewType.ITEM_IMAGE
            FeedItem2.DisplaySize.FullPage -> ViewType.ITEM_IMAGE_FULL_PAGE
            else -> throw IllegalStateException("Undefined size not handled!")
        }
    }
}
