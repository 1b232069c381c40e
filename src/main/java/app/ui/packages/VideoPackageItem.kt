/*
 * Wraps a video item as a package row and precomputes the fields its view needs. The Factory maps
 * the display size to a view type before the superclass is constructed, so an unmappable size
 * fails at creation.
 */
package app.ui.packages

import app.feed.AbstractVideoItem
import app.feed.ValidItem.DisplaySize
import app.feed.StatusItem
import app.ui.packages.SectionFeedAdapter.Companion.ViewType
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import text.normalize

class VideoPackageItem(
    item: AbstractVideoItem<FeedItem>,
    size: DisplaySize,
    isInGroup: Boolean
) : FeedItemRow<AbstractVideoItem<FeedItem>>(Factory.resolveViewType(size), item, isInGroup, false) {
    /**
     * Null when the item has no image or only a placeholder; otherwise a one-element list.
     */
    val images: List<ValidImage>? = item.image?.takeIf { image ->
        !image.isPlaceholder
    }?.let {
        listOf(it)
    }
    val title: String? = item.title
    val highQuality: Boolean = item.contentQuality == "high"
    val sectionLink: ValidSectionLink? = item.authorSectionLink
    /**
     * Prefers the author section's image and falls back to the item's own image; both are
     * normalized.
     */
    val thumbnailUrl: String? = sectionLink?.imageUrl?.normalize()
            ?: item.image?.url?.normalize()
    val source: StatusItem<FeedItem>? = item.captionItem

    companion object Factory {
        private fun resolveViewType(size: DisplaySize): ViewType {
            // Undefined falls back to the adapter default; if that default is also Undefined, the
            // when below throws IllegalStateException. Small maps to the small video type, and
            // Medium, Large and FullPage all map to medium.
            val itemSize = if (size == DisplaySize.Undefined) {
                SectionFeedAdapter.defaultItemSize
            } else {
                size
            }

            return when (itemSize) {
                DisplaySize.Small -> ViewType.ITEM_VIDEO_SMALL
                DisplaySize.Medium, DisplaySize.Large, DisplaySize.FullPage -> ViewType.ITEM_VIDEO_MEDIUM
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }
}
