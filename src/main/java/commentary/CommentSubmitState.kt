package commentary

/**
 * Only Failure carries data; Pending and Accepted are singletons.
 */
sealed class CommentSubmitState {
    object Pending : CommentSubmitState()
    object Accepted : CommentSubmitState()
    class Failure(val failureReason: CommentFailureReason) : CommentSubmitState()
}
