package app.feed

/**
 * The service that a like or other commentary comes from.
 */
enum class CommentaryProvider {
    flipboard,
}
