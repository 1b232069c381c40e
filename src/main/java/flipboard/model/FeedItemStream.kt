package flipboard.model

/** A stream of items, as promoted content comes. */
class FeedItemStream {
    var stream: List<FeedItem>? = null
}
