package app.feed

/**
 * Where a set of search results came from.
 */
enum class SourceKind {
    flipboard,
}
