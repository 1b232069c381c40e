package app.feed

import com.flipboard.data.models.ValidSectionLink

/**
 * Known values for type:
 * - status (status update)
 */
class StatusItem<T>(
    core: FeedItemCore<T>,
    private val sourceUrl: String?,

    /**
     * Text of the update.
     */
    val text: String,

    val sectionLinks: List<ValidSectionLink>,

    private val author: AuthorCore,

    /**
     * null - default
     *
     * "reactions"
     * "jumboimage"
     */
    val style: String?,

    /**
     * What the status item is referring to, e.g. a repost or a quoted tweet.
     */
    val contentItem: ValidItem<T>?,
) : ValidItem<T>(type = "status", core = core),
    AuthorInfo by author
