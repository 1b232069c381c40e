/*
 * Suspend step that resets the source search in the presenter's view model state; the scope it is
 * given is not used.
 */
package customfeed

import kotlinx.coroutines.CoroutineScope

internal class ContentViewRefreshCoroutine(
    private val presenter: CustomFeedPresenter
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        presenter.viewModelState.resetSourceSearch()
    }
}
