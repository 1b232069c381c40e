/*
 * Models a directly played video. It passes the shared video fields up to AbstractVideoItem and
 * adds the stream URL with an optional MIME type.
 */
package app.feed

import com.flipboard.data.models.ValidImage

class VideoItem<T>(
    core: FeedItemCore<T>,
    sourceUrl: String,
    openUrl: String,
    title: String?,
    description: String?,
    image: ValidImage?,
    author: AuthorCore,
    duration: Long?,
    val mimeType: String?,
    val videoUrl: String
) : AbstractVideoItem<T>(core, sourceUrl, openUrl, title, description, image, author, duration)
