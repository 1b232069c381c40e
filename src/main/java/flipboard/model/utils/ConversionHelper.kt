/*
 * Converts stored and fetched data into model objects: a database row's JSON "descriptor" blob
 * into a Magazine, feed items into magazines or section links, and a Section plus a feed type into
 * a section link. Each function builds a new target inside apply and copies fields across, and a
 * private helper assembles each magazine's Author. The feed-item-to-link conversion also looks up
 * the current user's sections through FlipboardManager to set the follow flag, so it needs that
 * shared user state to be available.
 */
package flipboard.model.utils

import flipboard.json.JsonUtils
import flipboard.model.Author
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.service.DatabaseCallback
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section

object ConversionHelper {
    /** DatabaseCallback row to `Magazine` */
    @JvmStatic
    fun databaseHandlerToMagazine(handler: DatabaseCallback): Magazine? {
        // Returns null when the row has no "descriptor" blob; otherwise the blob is parsed as JSON
        // into a Magazine.
        return handler.getBlob("descriptor")?.let { descriptor ->
            JsonUtils.fromJson(descriptor, Magazine::class.java)
        }
    }


    /** list of FeedItems to list of Magazines */
    @JvmStatic
    fun feedItemListToMagazineList(feedItemList: List<FeedItem>): List<Magazine> {
        return feedItemList.map { fi ->
            Magazine().apply {
                title = fi.title
                // Only the exact string "public" gives a public magazine; any other value,
                // including null or "Public", gives a private one.
                magazineVisibility = if ("public" == fi.magazineVisibility) {
                    MagazineVisibility.publicMagazine
                } else {
                    MagazineVisibility.privateMagazine
                }
                remoteid = fi.remoteid
                author = feedItemToAuthor(fi)
                feedType = fi.feedType
                image = fi.image
            }
        }
    }

    @JvmStatic
    private fun feedItemToAuthor(fi: FeedItem): Author {
        return Author().apply {
            authorUsername = fi.authorUsername
            authorDisplayName = fi.authorDisplayName
            authorImage = fi.authorImage
            userid = fi.userid
        }
    }

    /** FeedItem to FeedSectionLink */
    @JvmStatic
    fun feedItemToFeedSectionLink(feedItem: FeedItem): FeedSectionLink {
        return FeedSectionLink().apply {
            remoteid = feedItem.remoteid
            title = feedItem.title
            // Only the image URL is carried over and the other Image fields stay null; with no
            // available image or no URL, the link has no image at all.
            image = feedItem.availableImage?.image?.let { img ->
                Image(null, null, img, null, null, null)
            }
            _private = feedItem._private
            // Looks up the section by the remoteid assigned above, so this must stay after that
            // assignment; when no section matches, isFollowingAuthor keeps its default.
            FlipboardManager.instance.user.getSectionById(remoteid)?.let { section ->
                isFollowingAuthor = section.isFollowing
            }
            userID = feedItem.userid
            description = feedItem.description
            type = feedItem.feedType
            service = feedItem.service
        }
    }

    /** Section + feedType to FeedSectionLink */
    @JvmStatic
    fun sectionToFeedSectionLink(section: Section, feedType: String?): FeedSectionLink {
        return FeedSectionLink().apply {
            remoteid = section.remoteId
            title = section.title
            // Unlike feedItemToFeedSectionLink, an Image is always created here, even when the
            // section's imageUrl is null.
            image = Image(null, null, section.imageUrl, null, null, null)
            _private = section.isPrivate
            isFollowingAuthor = section.isFollowing
            userID = section.userId
            type = feedType
            service = section.service
        }
    }
}
