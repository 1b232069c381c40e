/*
 * Builds a item from only its core and URLs, under a fixed synthetic type string.
 */
package app.feed

class UnknownItem<T>(
    core: FeedItemCore<T>,
    sourceUrl: String,
    openUrl: String,
) : SourcedFeedItem<T>(
    type = "synthetic-client-unknown-item-type",
    core = core,
    sourceUrl = sourceUrl,
    openUrl = openUrl,
)
