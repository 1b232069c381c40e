package common

import ads2.TextLinkifier
import com.flipboard.data.models.ValidSectionLink

/** The linkify mode of a profile section (Section.getLinkifyMode): its author links stay plain. */
const val LINKIFY_MODE_PROFILE = 1

/**
 * The text with its section links made links in [color] (see [TextLinkifier.linkify]). In
 * [LINKIFY_MODE_PROFILE] links to authors are left out, as the profile is the author's own.
 */
fun String.linkify(
    sectionLinks: List<ValidSectionLink>?,
    color: Int,
    mode: Int = 0,
    onLinkClick: TextLinkifier.OnLinkClickListener,
): CharSequence {
    val links = if (mode == LINKIFY_MODE_PROFILE) sectionLinks?.filterNot { it.isAuthor } else sectionLinks
    return TextLinkifier.linkify(this, links, color, null, onLinkClick = onLinkClick)
}
