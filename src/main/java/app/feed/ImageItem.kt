/*
 * Models an "image" feed item that takes its author fields by delegation to AuthorCore and carries
 * optional ad metric values.
 */
package app.feed

import com.flipboard.data.models.ValidImage

class ImageItem<T>(
    core: FeedItemCore<T>,
    sourceUrl: String,
    openUrl: String,
    val image: ValidImage,
    val title: String?,
    private val author: AuthorCore,
    val adMetricValues: ExpandPrompt?
) : SourcedFeedItem<T>("image", core, sourceUrl, openUrl),
    AuthorInfo by author
