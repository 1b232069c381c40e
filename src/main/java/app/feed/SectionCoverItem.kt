/*
 * Models a section cover as a data class, so equality and copy cover every constructor field
 * including author, from which the AuthorInfo fields are delegated.
 */
package app.feed

import com.flipboard.data.models.ValidImage

data class SectionCoverItem<T>(
    override val core: FeedItemCore<T>,

    /**
     * Id of the section.
     */
    val sectionId: String,

    val title: String,

    val image: ValidImage?,

    val imageAttribution: String?,

    val description: String?,

    val author: AuthorCore,
) : ValidItem<T>(type = "sectionCover", core = core), AuthorInfo by author {
    /**
     * Read on each access, so it follows author.authorImage.
     */
    val authorImage: ValidImage?
        get() = author.authorImage

    /**
     * Exposes the inherited legacyItem under this name.
     */
    val item: T get() = legacyItem
}
