/*
 * Checks whether a user-entered host runs a supported ActivityPub service and publishes the
 * outcome as Compose state. verifyHost turns loading on and calls the Mastodon or Pixelfed
 * repository on the IO dispatcher. Then, on the main thread, it turns loading off and either calls
 * the success callback or records an error kind in uiState. Each change replaces uiState with a
 * modified copy, so Compose observers recompose on every update.
 */
package external.activitypub

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiError
import api.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon.MastodonRepository

class ActivityPubInstanceSelectorViewModel constructor(
    private val mastodonRepository: MastodonRepository,
    private val pixelfedRepository: PixelfedRepository,
) : ViewModel() {

    /**
     * Read by the UI; it is always replaced through copy, so fields not being changed keep their
     * values.
     */
    var uiState by mutableStateOf(ActivityPubInstanceSelectorUiState())

    fun setLoading(isLoading: Boolean) {
        uiState = uiState.copy(isLoading = isLoading)
    }

    /**
     * The message defaults to null, so setting a CONNECTION error drops any earlier server
     * message.
     */
    private fun setError(error: ActivityPubErrorType, errorMessageFromServer: String? = null) {
        uiState = uiState.copy(
            error = error,
            errorMessageFromServer = errorMessageFromServer
        )
    }

    fun clearError() {
        uiState = uiState.copy(error = ActivityPubErrorType.NONE, errorMessageFromServer = null)
    }

    fun verifyHost(serviceId: String, hostName: String, onVerifySuccess: (hostName: String) -> Unit) {
        setLoading(true)
        viewModelScope.launch {
            val response = withContext(Dispatchers.IO) {
                // Only the ids mastodon and pixelfed are handled; any other id throws
                // IllegalArgumentException before a result is applied.
                when (serviceId) {
                    "mastodon" -> mastodonRepository.verifyHost(hostName)
                    "pixelfed" -> pixelfedRepository.verifyHost(hostName)
                    else -> throw IllegalArgumentException("Service $serviceId not supported")
                }
            }

            withContext(Dispatchers.Main) {
                setLoading(false)
                when (response) {
                    is ApiResult.Success -> onVerifySuccess(hostName)
                    is ApiResult.Error -> {
                        // The checks run in order, so the HTTP code wins over the error kind: a
                        // 404 that also carries a Connection error still shows NO_INSTANCE with
                        // the server's message.
                        if (response.code == 404 ) {
                            //show no instance message
                            setError(
                                error = ActivityPubErrorType.NO_INSTANCE,
                                errorMessageFromServer = response.message
                            )
                        } else if (response.error is ApiError.Connection ) {
                            //show connection error message
                            setError(error = ActivityPubErrorType.CONNECTION)
                        } else if (response.error is ApiError.Unknown) {
                            //show unknown error message
                            setError(
                                error = ActivityPubErrorType.UNKNOWN,
                                errorMessageFromServer = response.message
                            )
                        }
                    }
                }
            }
        }
    }
}
