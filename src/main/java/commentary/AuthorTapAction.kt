package commentary

import com.flipboard.data.models.Commentary

/**
 * Passes the commentary, together with its display name, and [flag] to [onAction].
 */
internal class AuthorTapAction(
    private val onAction: (CommentAttribution, Boolean) -> Unit,
    private val commentary: Commentary,
    private val flag: Boolean,
) : () -> Unit {
    override fun invoke() = runAction()
    internal fun runAction() {
        // authorDisplayName is read on each tap, not when this action is constructed.
        onAction.invoke(CommentAttribution.CommentaryAttribution(commentary, commentary.authorDisplayName), flag)
    }
}
