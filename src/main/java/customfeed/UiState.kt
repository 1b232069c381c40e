package customfeed

import b1.b2_2
import b1.t4_2

sealed class UiState {
    val state: b2_2<RssFeedState> = t4_2.i(RssFeedState.Idle)

    object IdleState : ResultState()

    data object Loading : UiState()

    /**
     * Open so IdleState and EmptyState count as results; ResultState checks match both.
     */
    open class ResultState : UiState()

    data class Error(val message: String) : UiState()

    object EmptyState : ResultState()
}
