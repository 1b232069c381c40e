package app.feed

/**
 * Provider members such as id and legacyItem are delegated to core.
 */
open class FeedItem2<T>(val type: String, open val core: FeedItemCore<T>): FeedItemProvider<T> by core {
    companion object {}

    enum class DisplaySize {Small, Medium, Large, FullPage, Undefined}
}
