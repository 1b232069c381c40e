/*
 * Sealed set of UI states in which every instance owns its own Compose state holder, starting at
 * RssFeedState.Idle.
 */
package customfeed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

sealed class UiState {
    val state: MutableState<RssFeedState> = mutableStateOf(RssFeedState.Idle)

    object IdleState : ResultState()

    data object Loading : UiState()

    open class ResultState : UiState()

    data class Error(val message: String) : UiState()

    object EmptyState : ResultState()
}
