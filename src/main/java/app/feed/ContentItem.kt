package app.feed

/**
 * Any feed item that can be opened from a feed.
 */
typealias ContentItem<T> = ValidItem<T>
