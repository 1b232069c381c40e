package flipboard.model

import com.flipboard.data.models.ValidSectionLink

/** The link as the new feed's [ValidSectionLink], or null when it names no section. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    return ValidSectionLink(
        remoteid ?: return null,
        type,
        feedType,
        title,
        description,
        image?.toValidImage(),
        service = service,
        isPrivate = _private,
        authorDisplayName = authorDisplayName,
    )
}
