/*
 * Turns a gallery, audio, video or album item into common display fields: text, subtext, an author
 * link, a source label and up to three images. Images are extracted first, and the first image
 * feeds size resolution. The resolved size picks the post view type and marks the row full page.
 * Any other item type throws IllegalStateException during construction.
 */
package app.ui.packages

import app.feed.AbstractVideoItem
import app.feed.AlbumItem
import app.feed.AudioItem
import app.feed.ValidItem
import app.feed.ValidItem.DisplaySize
import app.feed.GalleryItem
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import text.nullIfBlank
import text.nullIfEmpty

/**
 * Extracts information from various item types and exposes it in a generic form.
 */
class FeedItemModel(
    item: ValidItem<FeedItem>, size: DisplaySize,
    val number: Int?, isInGroup: Boolean,
    parentWidth: Int, parentHeight: Int,
    val images: List<ValidImage>? = item.extractImages(),
    resolvedSize: DisplaySize = item.resolveItemSize(images?.firstOrNull(), size, parentWidth, parentHeight)
) : FeedItemRow<ValidItem<FeedItem>>(
    toPostItemType(resolvedSize), item, isInGroup,
    resolvedSize == DisplaySize.FullPage
) {
    /**
     * Audio text joins artist and title with " - " and skips a null part: artist A and title T
     * give "A - T", title T alone gives "T", and both null give an empty string, not null.
     */
    val text: String? = when (item) {
        is GalleryItem -> item.title
        is AudioItem -> listOfNotNull(item.artist, item.title).joinToString(" - ")
        is AbstractVideoItem -> item.title
        is AlbumItem -> item.title
        else -> throw IllegalStateException("Invalid item type for ${FeedItemModel::class.java.simpleName}")
    }

    val subtext: String? = when (item) {
        is GalleryItem -> item.description
        is AudioItem -> item.description
        is AbstractVideoItem -> null
        is AlbumItem -> item.description
        else -> throw IllegalStateException("Invalid item type for ${FeedItemModel::class.java.simpleName}")
    }

    /**
     * Only the exact value "high" counts as high priority; null or any other value gives false.
     */
    val highPriority: Boolean = item.contentQuality == "high"

    val link: ValidSectionLink? = when (item) {
        is GalleryItem -> item.authorSectionLink
        is AudioItem -> item.authorSectionLink
        is AbstractVideoItem -> item.authorSectionLink
        is AlbumItem -> item.authorSectionLink
        else -> throw IllegalStateException("Invalid item type for ${FeedItemModel::class.java.simpleName}")
    }
    /**
     * Uses the author link's title when it is not blank, falls back to a non-blank source domain,
     * and is otherwise null.
     */
    val url: String? = link?.title?.nullIfBlank() ?: item.sourceDomain?.nullIfBlank()

    override fun isExpanded(): Boolean = super.isExpanded()

    companion object {
        private fun ValidItem<FeedItem>.extractImages(): List<ValidImage>? {
            // Galleries and albums keep at most three images. An empty gallery list becomes null,
            // while an album can yield an empty list. Placeholder video images are dropped.
            return when (this) {
                is GalleryItem -> images?.take(3)?.nullIfEmpty()
                is AudioItem -> albumArtImage?.let { listOf(it) }
                is AbstractVideoItem -> image?.takeUnless { it.isPlaceholder }?.let { listOf(it) }
                is AlbumItem -> images.take(3)
                else -> throw IllegalStateException("Invalid item type for ${FeedItemModel::class.java.simpleName}")
            }
        }

        // Maps each of the four concrete sizes to its post view type; any other size throws.
        fun toPostItemType(size: DisplaySize): SectionFeedAdapter.Companion.ViewType = when (size) {
            DisplaySize.Small -> SectionFeedAdapter.Companion.ViewType.ITEM_POST_SMALL
            DisplaySize.Medium -> SectionFeedAdapter.Companion.ViewType.ITEM_POST_MEDIUM
            DisplaySize.Large -> SectionFeedAdapter.Companion.ViewType.ITEM_POST_LARGE
            DisplaySize.FullPage -> SectionFeedAdapter.Companion.ViewType.ITEM_POST_FULL_PAGE
            else -> throw IllegalStateException("Undefined size not handled!")
        }
    }
}
