package flipboard.model

import com.flipboard.data.models.ValidSectionLink
import flipboard.service.Section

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

/** The section as a [ValidSectionLink] that opens it by its remote id. */
fun Section.toValidSectionLink(): ValidSectionLink {
    return ValidSectionLink(
        remoteId,
        type,
        feedType,
        title,
        description,
        image?.toValidImage(),
        service = service,
        isPrivate = isPrivate,
        authorDisplayName = authorDisplayName,
    )
}
