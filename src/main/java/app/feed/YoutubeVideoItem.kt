/*
 * Models a YouTube video whose single URL serves as both the source and the open URL. No duration
 * is passed, so it stays null.
 */
package app.feed

import com.flipboard.data.models.ValidImage

class YoutubeVideoItem<T>(
    core: FeedItemCore<T>,
    title: String,
    description: String?,
    image: ValidImage?,
    author: AuthorCore,
    youtubeUrl: String,
) : AbstractVideoItem<T>(core, youtubeUrl, youtubeUrl, title, description, image, author)
