package models

import app.feed.authorSectionLink as authorLinkOf
import app.feed.magazineSectionLink as magazineLinkOf
import com.flipboard.data.models.ValidSectionLink

/**
 * The link to the author's section among [links], if any.
 */
fun authorSectionLink(links: List<ValidSectionLink>): ValidSectionLink? = links.authorLinkOf()

/**
 * The link to the magazine among [links], if any.
 */
fun magazineSectionLink(links: List<ValidSectionLink>): ValidSectionLink? = links.magazineLinkOf()
