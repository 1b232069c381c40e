/*
 * Copies a section cover item's image, title, description, author section link and author image
 * into read-only fields once, at construction, so subclasses and view holders read plain values.
 */
package app.ui.packages

import ads2.TextLinkifier
import app.feed.SectionCoverItem
import app.ui.packages.SectionFeedAdapter.Companion.ViewType
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

abstract class CoverItemViewModel(
    viewType: ViewType,
    val coverItem: SectionCoverItem<FeedItem>,
) : PackageItem(viewType, false, false, false, null), FeedItemMarker {

    val image: ValidImage?

    val imageUrl: String?

    val title: String?

    val subtitle: String?

    val sectionLink: ValidSectionLink?

    val sectionImage: ValidImage?

    init {
        image = coverItem.image
        // Takes the first non-null of the image attribution, the image URL, or a URL built from
        // the image path, and is null only when all three are missing.
        imageUrl = coverItem.imageAttribution ?: coverItem.image?.url
            ?: coverItem.image?.path?.let { TextLinkifier.buildImageUrl(it) }
        title = coverItem.title
        subtitle = coverItem.description
        sectionLink = coverItem.authorSectionLink
        sectionImage = coverItem.authorImage
    }
}
