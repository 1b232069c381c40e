package factory

import android.content.Context
import commentary.CommentContextItem
import commentary.CommentItem
import commentary.FlipAttribution
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Builds the [CommentItem] the comment screen shows for a feed item seen in a section.
 */
object CommentItemFactory {

    /**
     * Null when the item has no id or no social id, so there is nothing to comment on. The
     * comments belong to the primary item (the flipped item for a flip); a flip adds its
     * attribution ("flipped by X in magazine" with the caption).
     */
    fun create(
        context: Context,
        item: FeedItem,
        section: Section,
        isMagazineComment: Boolean,
        navFrom: String,
    ): CommentItem? {
        val primaryItem = item.primaryItem
        val itemId = primaryItem.id ?: return null
        val socialId = primaryItem.socialActivityId ?: return null
        val service = primaryItem.service ?: FeedItem.SERVICE_FLIPBOARD
        val flipItem = item.flipAttributionItem

        val contextItem = CommentContextItem(
            title = primaryItem.title,
            captionText = if (primaryItem.isStatus) primaryItem.text else primaryItem.captionText,
            sectionLinks = primaryItem.sectionLinks?.mapNotNull { it.toValidSectionLink() },
            attribution = primaryItem.authorDisplayName,
            imageUrl = primaryItem.imageUrl,
            isStatus = primaryItem.isStatus,
            isFlipAttribution = flipItem != null,
        )

        val flipAttribution = flipItem?.let {
            FlipAttribution(
                service = it.service,
                captionText = it.text,
                sectionLinks = it.sectionLinks?.mapNotNull { link -> link.toValidSectionLink() },
                authorDisplayName = it.authorDisplayName,
                authorAvatarUrl = it.authorImage?.url,
                targetMagazineTitle = it.magazineSectionLink?.title,
                dateCreated = it.dateCreated,
                contextItemIsStatus = primaryItem.isStatus,
                isContextItem = it === primaryItem,
            )
        }

        val manager = FlipboardManager.get()
        return CommentItem(
            // A fediverse item can be commented on only with a fediverse account.
            userIsMissingFederation = service == FeedItem.SERVICE_ACTIVITY &&
                !manager.user.hasAccountForService(FeedItem.SERVICE_ACTIVITY),
            allowCommenting = primaryItem.canReply,
            itemId = itemId,
            socialId = socialId,
            service = service,
            serviceBadgeUrl = manager.getServiceIcon(service, primaryItem.sourceDomain),
            contextItem = contextItem,
            flipAttribution = flipAttribution,
            sectionIdToReportWhenFlagged = primaryItem.sectionIdToReportWhenFlagged,
            sectionRemoteId = section.remoteId,
            sectionTitle = section.title,
            isMagazine = isMagazineComment,
            itemSectionGatewayId = item.sectionID,
            navFrom = navFrom,
        )
    }
}
