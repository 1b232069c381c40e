/*
 * Derives display fields for one feed item at construction by checking its concrete subtype: a
 * representative image, a video flag and duration, a subtitle, an author link and image, an
 * attribution, a priority flag and a flag state. Each property is a val computed in declaration
 * order, so sectionLink is already set when attribution reads it as a fallback; moving attribution
 * above sectionLink would make that fallback always see null.
 */
package app.ui.packages

import android.text.format.DateUtils
import ads2.TextLinkifier
import app.feed.AbstractVideoItem
import app.feed.AlbumItem
import app.feed.AudioItem
import app.feed.AuthorInfo
import app.feed.ValidItem
import app.feed.GalleryItem
import app.feed.ImageItem
import app.feed.SectionItem
import app.feed.StatusItem
import app.feed.YoutubeVideoItem
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.section.AttributionTextFormatter
import flipboard.model.FeedItem
import text.StringUtils

class FeedItemSummary(val item: ValidItem<FeedItem>) {
    /**
     * Galleries and albums use the image with the largest width times height product; a null or empty
     * list gives null.
     */
    val image: ValidImage? = when (item) {
        is GalleryItem -> item.images?.maxByOrNull { it.width * it.height }
        is AudioItem -> item.albumArtImage
        is AbstractVideoItem<*> -> item.image
        is AlbumItem -> item.images.maxByOrNull { it.width * it.height }
        is ImageItem -> item.image
        is SectionItem -> item.image
        else -> null
    }

    val isVideo: Boolean = item is AbstractVideoItem<*>

    /**
     * Only video items have a duration; it is turned into a Long and formatted as elapsed time, so
     * 125 becomes "02:05". A non-video item or a null duration gives null.
     */
    val durationText: String? = (item as? AbstractVideoItem<*>)
            ?.duration
            ?.toLong()
            ?.let { DateUtils.formatElapsedTime(it) }

    val subtitle: CharSequence? = when (item) {
        is GalleryItem -> item.title
        is AudioItem -> listOf(item.artist, item.title).joinToString(" - ")
        is AbstractVideoItem<*> -> item.title
        is AlbumItem -> item.title
        is ImageItem -> item.title
        is StatusItem<*> -> item.text
        is SectionItem -> if (item.feedType == "topic")
            // Only sections whose feedType is exactly "topic" get a linkified title; any other
            // feed type keeps the plain title.
            TextLinkifier.linkify(item.title)
        else item.title
        else -> null
    }

    val sectionLink: ValidSectionLink? = (item as? AuthorInfo)?.authorSectionLink

    val authorImage: ValidImage? = (item as? SectionItem)?.authorImage

    /**
     * When no branch applies, the section link's title is tried first and the source domain second,
     * each trimmed.
     */
    val attribution: String? = when (item) {
        is SectionItem -> item.authorDisplayName

        is YoutubeVideoItem -> item.authorDisplayName
        is ImageItem -> AttributionTextFormatter.getAttributionText(item.legacyItem)
                ?.let { StringUtils.trim(it) }

        else -> sectionLink?.title?.let { StringUtils.trim(it) }?: item.sourceDomain?.let { StringUtils.trim(it) }
    }

    /**
     * Only the exact string "high" counts as high priority; any other value gives false.
     */
    val isHighPriority: Boolean = item.contentQuality == "high"

    /**
     * Items that are not sections give false.
     */
    val isFlagged: Boolean = (item as? SectionItem)?.isStoryboardSection?: false
}
