package app.ui.packages

import app.feed.ValidItem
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
    size: ValidItem.DisplaySize,
    isInGroup: Boolean,
    parentWidth: Int,
    parentHeight: Int,
    val image: ValidImage = item.image,
    resolvedSize: ValidItem.DisplaySize = resolveItemSize(item, image, size, parentWidth, parentHeight)
) : FeedItemRow<ImageItem<FeedItem>>(
    viewType = viewTypeFor(resolvedSize),
    item = item,
    inGroup = isInGroup,
    isFullPage = resolvedSize == ValidItem.DisplaySize.FullPage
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
        fun viewTypeFor(size: ValidItem.DisplaySize): SectionFeedAdapter.Companion.ViewType = when (size) {
            ValidItem.DisplaySize.Small -> ViewType.ITEM_IMAGE
            ValidItem.DisplaySize.Medium -> ViewType.ITEM_IMAGE
            ValidItem.DisplaySize.Large -> ViewType.ITEM_IMAGE
            ValidItem.DisplaySize.FullPage -> ViewType.ITEM_IMAGE_FULL_PAGE
            else -> throw IllegalStateException("Undefined size not handled!")
        }
    }
}
