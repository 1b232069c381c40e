/*
 * Models an audio feed item with a required media URL, optional track details and album art, and
 * author info taken from AuthorCore.
 */
package app.feed

import com.flipboard.data.models.ValidImage

class AudioItem<T>(
    core: FeedItemCore<T>,
    author: AuthorCore,

    val mediaUrl: String,
    val title: String?,
    val artist: String?,
    val postedBy: String?,
    val description: String?,
    val albumArtImage: ValidImage?,

    ) :
    ValidItem<T>(type = "audio", core = core),
    AuthorInfo by author
