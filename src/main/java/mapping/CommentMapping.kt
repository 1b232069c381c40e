package mapping

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import model.Comment
import model.ShareItem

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

/**
 * A like or flip as commentary; without an author image the user's image URL stands for it, and
 * section links without a remote id are dropped.
 */
fun ShareItem.toItemCommentary(): Commentary = Commentary(
    id = id,
    type = type,
    text = text,
    dateCreated = dateCreated,
    userId = userId,
    service = service,
    authorDisplayName = authorDisplayName,
    authorUsername = authorUsername,
    authorImage = authorImage?.let { ValidImage.create(it.smallURL, it.mediumURL, it.largeURL, it.xlargeURL, it.width, it.height) }
        ?: userImageUrl?.let { ValidImage(it) },
    userImageUrl = userImageUrl,
    sectionLinks = sectionLinks.mapNotNull { link ->
        link.remoteId?.let { ValidSectionLink(it, type = link.type, feedType = link.feedType, title = link.title, service = link.service) }
    },
)
