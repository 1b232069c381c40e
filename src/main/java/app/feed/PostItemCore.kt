package app.feed

import com.flipboard.data.models.ValidImage

/**
 * The story content shared by posts: a non-blank title, the excerpt, the AMP source URL and the
 * post's images and videos.
 */
class PostItemCore<T>(
    val title: String,
    val contentText: String?,
    val sourceUrl: String?,
    val images: List<ValidImage>,
    val videos: List<AbstractVideoItem<T>>?,
)
