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
