package commentary

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention

/**
 * Hands a tapped mention, together with the commentary's section links, to the presenter.
 */
internal class MentionTapAction(
    private val presenter: CommentaryPresenter,
    private val commentary: Commentary,
) : (Mention) -> Unit {
    override fun invoke(mention: Mention) = onMentionTap(mention)
    internal fun onMentionTap(mention: Mention) {
        // sectionLinks is passed through as is, possibly null, and is read at tap time.
        presenter.findSectionLinkForMention(mention, commentary.sectionLinks)
    }
}
