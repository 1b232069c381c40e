package util

import ads2.TextLinkifier
import com.flipboard.data.models.ValidSectionLink

/**
 * The text with its [sectionLinks] made links in [textColor] (see [TextLinkifier.linkify]); the links are opened
 * from the section [sectionId] and a tap hands the link to [onSectionLinkClicked].
 */
fun String.linkify(
    sectionLinks: List<ValidSectionLink>?,
    textColor: Int,
    sectionId: String?,
    onSectionLinkClicked: (ValidSectionLink) -> Unit,
): CharSequence = TextLinkifier.linkify(this, sectionLinks, textColor, null, linkSource = sectionId, onLinkClick = { onSectionLinkClicked(it) })
