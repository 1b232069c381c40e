/*
 * Picks the first link flagged as author, or the first flagged as magazine, from a list, or null
 * when none matches.
 */
package app.feed

import com.flipboard.data.models.ValidSectionLink

fun List<ValidSectionLink>.authorSectionLink(): ValidSectionLink? {
    return this.firstOrNull { it.isAuthor }
}

fun List<ValidSectionLink>.magazineSectionLink(): ValidSectionLink? {
    return this.firstOrNull { it.isMagazine }
}
