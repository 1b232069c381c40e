package ads2

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** @return true if the item's "item_why" usage value is "person_follow" or "person_follow_like". */
fun FeedItem.isFromSocialFollow(): Boolean {
    // A null additionalUsage or a missing key gives false.
    val why = additionalUsage?.get("item_why")
    return why == "person_follow" || why == "person_follow_like"
}

/** @return true if the item's "item_why" usage value is "person_follow". */
fun FeedItem.isFromSocialFollowFlip(): Boolean {
    return additionalUsage?.get("item_why") == "person_follow"
}

/** @return true if the item's "item_why" usage value is "person_follow_like". */
fun FeedItem.isFromSocialFollowLike(): Boolean {
    return additionalUsage?.get("item_why") == "person_follow_like"
}

/** @return true if given feed item is a phantom follow: a follow item whose franchise source is not among the user's sections. */
fun FeedItem.isPhantomFollow(): Boolean {
    val why: Any? = additionalUsage?.get("item_why")
    // Case-insensitive substring match, so it accepts more values than isFromSocialFollow, such as
    // "FOLLOW".
    val isFollow = why is String && why.contains("follow", true)
    val franchiseSource: Any? = additionalUsage?.get("franchise_source")
    // A non-String franchise_source never counts as phantom.
    return if (isFollow && franchiseSource is String) {
        val sections = FlipboardManager.instance.user.sections
        // Compares ids with remoteIdsMatch instead of plain equality.
        val section: Section? = sections.firstOrNull { Section.remoteIdsMatch(it.remoteId, franchiseSource) }
        section == null
    } else {
        false
    }
}
