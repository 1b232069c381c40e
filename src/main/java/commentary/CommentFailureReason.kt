package commentary

/**
 * Carried by CommentSubmitState.Failure to say why a comment failed.
 */
enum class CommentFailureReason {
    UNVERIFIED_USER,
    TOXIC_COMMENT_WARNING,
    OTHER,
}
