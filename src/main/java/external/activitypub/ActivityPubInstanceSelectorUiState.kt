/*
 * Immutable instance-selector screen state; the defaults mean idle with no error shown.
 */
package external.activitypub

data class ActivityPubInstanceSelectorUiState(
    val isLoading: Boolean = false,
    val error: ActivityPubErrorType = ActivityPubErrorType.NONE,
    val errorMessageFromServer: String? = null,
)
