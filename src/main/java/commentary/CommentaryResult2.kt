package commentary

/**
 * Only Failure carries data; Pending and Accepted are singletons.
 */
sealed class CommentaryResult2 {
    object Pending : CommentaryResult2()
    object Accepted : CommentaryResult2()
    class Failure(val failureReason: CommentFailureReason) : CommentaryResult2()
}
