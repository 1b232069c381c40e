package invites

import android.app.Activity
import app.flap.FlapApi
import com.flipboard.networking.flap.data.FlapResult
import dagger.hilt.android.EntryPointAccessors
import network.ApiResult

/** The content API, from the application's component. */
interface FlapApiProvider {
    fun flapApi(): FlapApi
}

/**
 * Tells the server the user accepts the invite [inviteToken] to contribute to [magazineTarget].
 * The server's answer, or null when the request failed without one.
 */
suspend fun InviteService.acceptInvite(activity: Activity, magazineTarget: String, inviteToken: String): FlapResult? {
    val flapApi = EntryPointAccessors.fromApplication(activity.applicationContext, FlapApiProvider::class.java).flapApi()
    return when (val result = flapApi.acceptContributorInvite(magazineTarget, inviteToken)) {
        is ApiResult.Success -> result.data
        is ApiResult.Error -> result.errorBody?.let { error -> FlapResult().apply { errorMessage = error.errorMessage } }
    }
}
