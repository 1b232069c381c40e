package commentary

import app.feed.findAuthorSectionLink
import app.feed.toMention
import app.feed.toMentionFromCommentary
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidSectionLink

/**
 * @property name the name of this attribution.
 * @property text the comment text of this attribution, or `null` if undefined.
 * @property authorMention a mention of this attribution's author or `null` if undefined.
 * @property branchMentions a collection of branched mentions of this attribution or empty if undefined.
 */
sealed class CommentAttribution(
    val name: String?,
    val authorMention: Mention?,
    val text: String?,
    val branchMentions: Collection<Mention>,
) {
    // The comment sheet reads these under the names below.
    val mention: Mention? get() = authorMention
    val displayName: String? get() = name
    val commentText: String? get() = text

    /**
     * @property commentary the comment as a [Commentary] object, or `null` if undefined.
     */
    class CommentaryAttribution(
        val commentary: Commentary?,
        name: String?,
    ) : CommentAttribution(
        name = name,
        authorMention = commentary
            ?.takeIf { it.service == "flipboard" }
            ?.let(Commentary::toMentionFromCommentary),
        text = commentary?.text,
        branchMentions = commentary
            ?.mentions
            ?.values
            ?: emptyList(),
    )

    /**
     * @property attribution the share as a [FlipAttribution] object.
     */
    class ShareAttribution(
        private val attribution: FlipAttribution,
    ) : CommentAttribution(
        name = attribution.authorDisplayName,
        authorMention = attribution
            .takeIf { it.service == "flipboard" }
            ?.sectionLinks
            ?.let(::findAuthorSectionLink)
            ?.let(ValidSectionLink::toMention),
        text = attribution.captionText,
        branchMentions = listOfNotNull(
            attribution
                .sectionLinks
                ?.let(::findAuthorSectionLink)
                ?.let(ValidSectionLink::toMention)
        ),
    )
}
