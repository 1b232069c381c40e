/*
 * Builds Mention values from a section link or a commentary, and returns null when the id or
 * display name is missing.
 */
package app.feed

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidSectionLink

/**
 * Needs both remoteId and title. A null userName becomes an empty string, while the image URL,
 * searchId, userImageUrl and service pass through unchanged.
 */
fun ValidSectionLink.toMention(): Mention? {
    val sectionId = remoteId ?: return null
    val sectionTitle = title ?: return null
    return Mention(
        id = sectionId,
        fullName = sectionTitle,
        userName = userName ?: "",
        imageUrl = image?.url,
        searchId = searchId,
        userImageUrl = userImageUrl,
        service = service
    )
}

fun Commentary.toMentionFromCommentary(): Mention? {
    // Prefer the author's section link; fall back to the commentary's own fields
    sectionLinks?.authorSectionLink()?.toMention()?.let { return it }

    // Reached when there are no section links, no author link, or that link lacks remoteId or
    // title. No searchId is passed on this path.
    val sectionId = authorId ?: return null
    val sectionTitle = authorDisplayName ?: return null
    return Mention(
        id = sectionId,
        fullName = sectionTitle,
        userName = authorUsername ?: "",
        imageUrl = authorImage?.url,
        userImageUrl = userImageUrl,
        service = service
    )
}
