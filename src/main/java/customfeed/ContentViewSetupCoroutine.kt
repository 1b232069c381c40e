/*
 * Suspend step that closes the presenter's activity once the landing page state reports the feed
 * as finished, and otherwise does nothing.
 */
package customfeed

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue

import kotlinx.coroutines.CoroutineScope

internal class ContentViewSetupCoroutine(
    private val presenter: CustomFeedPresenter,
    private val landingPageState: State<LandingPageUiState>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val uiState by landingPageState
        if (uiState.feedFinished) {
            presenter.activity.finish() // close landing page on successfully creating a custom feed
        }
    }
}
