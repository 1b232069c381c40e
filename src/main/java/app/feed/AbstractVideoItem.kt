/*
 * Holds the fields shared by video feed items. It passes the "video" type, core and URLs up to
 * SourcedFeedItem and exposes author details by delegating to the given AuthorCore.
 */
package app.feed

import com.flipboard.data.models.ValidImage

abstract class AbstractVideoItem<T>(
    core: FeedItemCore<T>,
    sourceUrl: String,
    openUrl: String,
    val title: String?,
    val description: String?,
    val image: ValidImage?,
    private val author: AuthorCore,
    val duration: Long? = null
) : SourcedFeedItem<T>("video", core, sourceUrl, openUrl),
    AuthorInfo by author {
    /** The author's picture, for the publisher line. */
    val authorImageUrl: String? get() = author.authorImage?.url
}
