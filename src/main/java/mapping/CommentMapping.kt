package mapping

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import model.Comment

/**
 * The comment as commentary; its replies become commentary children, and section links without
 * a remote id are dropped.
 */
fun Comment.toCommentary(): Commentary = Commentary(
    id = id,
    type = type,
    text = text,
    dateCreated = dateCreated,
    userId = userId,
    authorId = authorId,
    service = service,
    authorDisplayName = authorDisplayName,
    authorUsername = authorUsername,
    userImageUrl = userImageUrl,
    sectionLinks = sectionLinks.mapNotNull { link ->
        link.remoteId?.let { ValidSectionLink(it, type = link.type, feedType = link.feedType, title = link.title, service = link.service) }
    },
    socialId = socialIds.firstOrNull(),
    contentId = contentId,
    remoteId = remoteId,
    hidden = hidden,
    isRemovable = isRemovable,
    children = children.map { it.toCommentary() },
)
