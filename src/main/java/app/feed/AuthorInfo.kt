package app.feed

import com.flipboard.data.models.ValidSectionLink

/**
 * Implemented by AuthorCore. Feed items implement it by delegating to their author, so these two
 * nullable properties are all that callers can read through it.
 */
interface AuthorInfo {
    /**
     * A short user-friendly name for the author.
     *
     * If authorSectionLink is not null and it is a section link, then:
     *   This should generally match the title of the section.
     *   This could be a different display name than the user's Flipboard display name.
     */
    val authorDisplayName: String?

    /**
     * Link to a section (or magazine?) for the author.
     *
     * If this is present, the author info should be presented as a clickable link that opens this section.
     *
     * Note that this link is _not_ just the user's Flipboard magazine or something.
     * This should either be a link that the Flipboard app treats as a section (e.g. mailTo:, http(s)) or
     * a link to a Flipboard profile (only for activity items).
     */
    val authorSectionLink: ValidSectionLink?
}
