/*
 * Adds source and open URLs to ValidItem, and each subclass supplies its own type string.
 */
package app.feed

sealed class SourcedFeedItem<T>(type: String, core: FeedItemCore<T>, val sourceUrl: String, val openUrl: String) : ValidItem<T>(type, core)
