package app.feed

/**
 * A post that comes with similar items; it opens like any other post.
 */
class SimilarItemsPost<T>(
    core: FeedItemCore<T>,
    sourceUrl: String,
    webUrl: String,
    private val authorItem: AuthorCore,
    val postItemCore: PostItemCore<T>,
) : SourcedFeedItem<T>("post", core, sourceUrl, webUrl),
    AuthorInfo by authorItem
