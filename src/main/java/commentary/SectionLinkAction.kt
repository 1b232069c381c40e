package commentary

import app.feed.findAuthorSectionLink
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

/**
 * Opens the author's section link of [commentary], if it has one.
 */
internal class SectionLinkAction(
    private val commentary: Commentary,
    private val presenter: CommentaryPresenter,
) : () -> Unit {
    override fun invoke() = openSectionLink()
    internal fun openSectionLink() {
        // Does nothing when sectionLinks is null or has no author section link; nothing else is opened
        // instead.
        commentary.sectionLinks?.also { links ->
            links.findAuthorSectionLink()?.also { sectionLink ->
                presenter.openSection(sectionLink)
            }
        }
    }
}
