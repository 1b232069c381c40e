package invites

import android.app.Activity
import app.flap.FlapApi
import com.flipboard.networking.flap.data.FlapResult
import dagger.hilt.android.EntryPointAccessors
import flipboard.model.Invite
import flipboard.model.invalidInvite
import network.ApiResult

/**
 * The magazine contributor invites the feed delivered, kept by the id of the section they came
 * with. A section whose invite the server refused holds [invalidInvite], which carries the
 * failure message to show.
 */
class InviteService {
    private val invitesBySectionId = HashMap<String, Invite>()

    /** Keeps [invite] for the section, replacing an earlier one. */
    @Synchronized
    fun setInvite(sectionId: String?, invite: Invite) {
        if (sectionId != null) {
            invitesBySectionId[sectionId] = invite
        }
    }

    /** The invite kept for the section, or null when it has none. */
    @Synchronized
    fun getInvite(sectionId: String?): Invite? = sectionId?.let { invitesBySectionId[it] }

    /** Forgets the invite kept for the section, once it was accepted. */
    @Synchronized
    fun removeInvite(sectionId: String?) {
        if (sectionId != null) {
            invitesBySectionId.remove(sectionId)
        }
    }

    /**
     * Tells the server the user accepts the invite [inviteToken] to contribute to [magazineTarget].
     * The server's answer, or null when the request failed without one.
     */
    suspend fun acceptInvite(activity: Activity, magazineTarget: String, inviteToken: String): FlapResult? {
        val flapApi = EntryPointAccessors.fromApplication(activity.applicationContext, FlapApiProvider::class.java).flapApi()
        return when (val result = flapApi.acceptContributorInvite(magazineTarget, inviteToken)) {
            is ApiResult.Success -> result.data
            is ApiResult.Error -> result.errorBody?.let { error -> FlapResult().apply { errorMessage = error.errorMessage } }
        }
    }

    /** The content API, from the application's component. */
    interface FlapApiProvider {
        fun flapApi(): FlapApi
    }

    /** Drops every refused invite, once its failure has been shown. */
    @Synchronized
    fun clearInvalidInvites() {
        invitesBySectionId.values.removeAll { it === invalidInvite }
    }

    companion object {
        @JvmField
        val instance = InviteService()

        @JvmStatic
        fun getInstance(): InviteService = instance
    }
}
