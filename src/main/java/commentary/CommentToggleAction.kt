package commentary

import androidx.compose.runtime.MutableState
import com.flipboard.data.models.Commentary
import flipboard.gui.section.FeedActionsHandler

/**
 * When [flag] is set, shows a dialog for the presenter's activity; otherwise sends the inverted
 * [state] for [commentary] to the view model and inverts [state].
 */
internal class CommentToggleAction(
    private val flag: Boolean,
    private val presenter: CommentaryPresenter,
    private val commentary: Commentary,
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = runToggle()
    internal fun runToggle() {
        if (flag) {
            FeedActionsHandler.showLikeUnfederatedDialog(presenter.activity)
        } else {
            // Both lines read the state before it flips, so the view model gets the new value; a
            // null socialId throws here.
            presenter.commentaryViewModel.setLiked(commentary.socialId!!, !state.value)
            state.value = !state.value
        }
    }
}
