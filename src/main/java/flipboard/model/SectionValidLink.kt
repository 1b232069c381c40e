package flipboard.model

import com.flipboard.data.models.ValidSectionLink
import flipboard.service.Section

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

/** A section item (such as a sidebar tab) as a link to the section it stands for, or null when it names none. */
fun FeedItem.toValidSectionLink(): ValidSectionLink? {
    val feedSection = section ?: return null
    return ValidSectionLink(
        feedSection.remoteid ?: return null,
        feedType = feedSection.feedType,
        title = feedSection.title,
        description = feedSection.description,
        image = feedSection.image?.toValidImage(),
        service = feedSection.service,
        isPrivate = feedSection._private,
        authorDisplayName = feedSection.authorDisplayName,
    )
}
