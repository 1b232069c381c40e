package commentary

/**
 * Kinds of commentary that can be shown.
 */
enum class CommentaryTab {
    /**
     * Declaration order sets the ordinals and the values() order, so reordering these changes
     * both.
     */
    COMMENTS,
    LIKES,
    FLIPS,
}
