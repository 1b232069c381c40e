package app.feed

import com.flipboard.data.models.ValidSectionLink

/**
 * The first author link of [links], or null.
 */
@JvmName("findAuthorSectionLinkIn")
fun findAuthorSectionLink(links: List<ValidSectionLink>): ValidSectionLink? = links.authorSectionLink()

fun List<ValidSectionLink>.findAuthorSectionLink(): ValidSectionLink? = authorSectionLink()

fun List<ValidSectionLink>.findMagazineSectionLink(): ValidSectionLink? = magazineSectionLink()
