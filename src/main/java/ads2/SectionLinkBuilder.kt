/*
 * Builds an author ValidSectionLink from a feed item. The section id comes from the author
 * username when present, otherwise from the user id, in both cases combined with the item's
 * service. buildSectionLink returns null when the service is missing or neither identifier is set.
 * Type, title, description, image, privacy flag and author display name are copied from the item
 * unchanged.
 */
package ads2

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.Section

object SectionLinkBuilder {

  fun buildSectionLink(item: FeedItem): ValidSectionLink? {

    val sectionId = buildAuthorSectionId(item)

    sectionId ?: return null
    val type = item.feedType
    val title = item.title
    val description = item.description
    val image = item.authorImage?.let {
      return@let it.toValidImage()
    }
    val sectionService = item.service
    val private = item._private
    val companyName = item.authorDisplayName

    return ValidSectionLink(
      sectionId,
      "author",
      type,
      title,
      description,
      image,
      service = sectionService,
      isPrivate = private,
      authorDisplayName = companyName)
  }

  private fun buildAuthorSectionId(item: FeedItem): String? {
    val authorUsername = item.authorUsername
    val userid = item.userid
    val service = item.service ?: return null

    return if (authorUsername != null) Section.sectionIdForUsername(authorUsername, service) else
      if (userid != null) Section.sectionIdForUserId(userid, service) else null
  }
}
