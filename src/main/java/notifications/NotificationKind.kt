package notifications

/**
 * The notification types the server gives in a notification item's notificationType.
 */
object NotificationKind {
    const val TYPE_ADD = "add"
    const val TYPE_COMMENT = "comment"
    const val TYPE_COMMENT_MENTION = "commentMention"
    const val TYPE_FOLLOW = "follow"
    const val TYPE_FOLLOW_YOU = "followYou"
    const val TYPE_LIKE = "like"
    const val TYPE_RETWEET = "retweet"
    const val TYPE_INVITE_ACCEPT = "inviteAccept"
    const val TYPE_ACCEPTED_YOUR_INVITE = "acceptedYourInvite"
    const val MILESTONE = "milestone"
    const val STATS = "stats"
    const val TYPE_ACTIVITY_PUB_MENTION = "activityPubMention"
    const val TYPE_ACTIVITY_PUB_REPLY_DIRECT = "activityPubReplyDirect"
    const val TYPE_ACTIVITY_PUB_REPLY_THREAD = "activityPubReplyThread"
    const val TYPE_ACTIVITY_PUB_LIKE = "activityPubLike"
    const val TYPE_ACTIVITY_PUB_ANNOUNCE = "activityPubAnnounce"
}

/** True for a notification type that comes from ActivityPub (the fediverse), whatever the case of its "activitypub" prefix. */
fun String.isFromActivityPub(): Boolean = startsWith("activitypub", ignoreCase = true)
