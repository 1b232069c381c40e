/*
 * Models an album feed item with a title, an optional description and images; its URLs go to
 * SourcedFeedItem and its author info comes from AuthorCore.
 */
package app.feed

import com.flipboard.data.models.ValidImage

class AlbumItem<T>(
    core: FeedItemCore<T>,
    author: AuthorCore,

    val title: String,
    val description: String?,
    val images: List<ValidImage>,

    sourceUrl: String,
    openUrl: String,

    ) : SourcedFeedItem<T>(type = "album", core = core, sourceUrl = sourceUrl, openUrl = openUrl),
    AuthorInfo by author
