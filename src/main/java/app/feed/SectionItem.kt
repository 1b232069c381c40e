package app.feed

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * Known values for type:
 * - section (followed/unfollowed section link)
 */
class SectionItem<T>(
    core: FeedItemCore<T>,

    sourceUrl: String,
    openUrl: String,

    /**
     * The title of the section.
     * This should be shown for SectionItems that represent the grid view of a Storyboard section.
     */
    val title: String,

    /**
     * Link to the section. Can be used to show a "Visit Section" button.
     */
    val sectionLink: ValidSectionLink,

    val feedType: String?,

    /**
     * A image representing the Section for UI purposes,
     * i.e. as well as being shown for the "cover poster" view of the section when the section is used as a magazine cover,
     * this is the image to show in the place of the Section Item in a "following" or "Likes/Comments" view,
     * and is also the image to show in the grid view if the item is a Storyboard section.
     */
    val image: ValidImage?,

    private val author: AuthorCore,

    /**
     * True if the section is a storyboard (such as user following, recent, etc).
     * This is where users have a configurable list of sections displayed in grid form
     * that appears where the cover item otherwise would be
     */
    val isStoryboardSection: Boolean,

    /**
     * Number of people following the section (not items within, children, etc. if applicable)
     */
    val followers: Int?,
) : SourcedFeedItem<T>(type = "section", core = core, sourceUrl = sourceUrl, openUrl = openUrl), AuthorInfo by author {
    // Key taken from the section link when the item is created
    val linkKey: String = sectionLink.linkKey()

    /**
     * author is private, and AuthorInfo delegation covers only the name and section link, so this
     * getter is the only public route to the author's image. It reads the image on every access,
     * unlike linkKey, which is computed once when the item is built.
     */
    val authorImage: ValidImage?
        get() = author.authorImage
}
