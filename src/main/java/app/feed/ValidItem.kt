package app.feed

/**
 * Provider members such as id and legacyItem are delegated to core.
 */
open class ValidItem<T>(val type: String, open val core: FeedItemCore<T>): FeedItemProvider<T> by core {
    companion object {}

    /** The size the server asks for; the adapter's name for displaySize. */
    val preferredSize: DisplaySize? get() = displaySize
    val itemType: String get() = type
    val index: Int? get() = positionInFeed
    val feedItem: T get() = legacyItem

    enum class DisplaySize {Small, Medium, Large, FullPage, Undefined}
}
