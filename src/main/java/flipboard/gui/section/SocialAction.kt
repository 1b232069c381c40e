package flipboard.gui.section

/**
 * Kinds of social action on an item. EXTERNAL_REPOST covers other networks.
 */
enum class SocialAction {
    LIKE,
    COMMENT,
    FLIP,
    SHARE,
    EXTERNAL_REPOST, // a repost on another social network outside of Flipboard
    MASTODON_BOOST
}
