package app.feed

import com.flipboard.data.models.ValidImage

/**
 * A post (story) shown with its title, excerpt and images.
 */
class GalleryItem<T>(
    core: FeedItemCore<T>,
    url: String,
    serviceUrl: String,
    private val authorItem: AuthorCore,
    val postItemCore: PostItemCore<T>,
) : SourcedFeedItem<T>("post", core, url, serviceUrl),
    AuthorInfo by authorItem {

    val title: String
        get() = postItemCore.title

    val description: String?
        get() = postItemCore.contentText

    val images: List<ValidImage>
        get() = postItemCore.images
}
