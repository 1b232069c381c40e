package flipboard.model

import com.flipboard.data.models.ValidSectionLink

/**
 * A link from an item to a section (an author, a magazine, a topic). The JSON keys are the field
 * names.
 */
class FeedSectionLink {
    @JvmField
    var remoteid: String? = null

    @JvmField
    var title: String? = null

    @JvmField
    var type: String? = null

    @JvmField
    var feedType: String? = null

    @JvmField
    var service: String? = null

    @JvmField
    var userID: String? = null

    @JvmField
    var username: String? = null

    @JvmField
    var authorUsername: String? = null

    @JvmField
    var authorDisplayName: String? = null

    @JvmField
    var description: String? = null

    @JvmField
    var subhead: String? = null

    @JvmField
    var sourceURL: String? = null

    @JvmField
    var verifiedType: String? = null

    /** The text that says why the link is shown, e.g. the topic an item was picked for. */
    @JvmField
    var referringText: String? = null

    @JvmField
    var image: Image? = null

    @JvmField
    var isFollowingAuthor: Boolean = false

    @JvmField
    var _private: Boolean = false
}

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
