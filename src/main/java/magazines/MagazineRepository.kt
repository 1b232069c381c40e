package magazines

import app.flap.FlapApi
import com.flipboard.data.models.Magazine
import javax.inject.Inject
import network.ApiResult

/**
 * The magazines the user gets notifications for, read and changed through the server's bell
 * notification subscriptions.
 */
class MagazineRepository @Inject constructor(private val flapApi: FlapApi) {

    /** The subscribed magazines, or null when the request fails. */
    suspend fun getMagazineSubscriptions(): List<Magazine>? {
        val result = flapApi.getSubscriptions()
        return if (result is ApiResult.Success) result.data.items else null
    }

    /** Switches notifications on or off for [magazineIds]; true when the server accepted it. */
    suspend fun updateSubscriptions(subscribed: Boolean, magazineIds: List<String>): Boolean {
        val rawSections = magazineIds.joinToString(",")
        val result = if (subscribed) flapApi.updateBellStatus(rawSections) else flapApi.deleteBellStatus(rawSections)
        return result is ApiResult.Success
    }
}
