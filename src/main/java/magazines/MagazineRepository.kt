package magazines

import app.flap.FlapApi
import com.flipboard.data.models.Magazine
import flipboard.model.Commentary
import flipboard.service.FlipboardManager
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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

    /** Whether the user gets notifications for [magazineId]; false when the request fails. */
    suspend fun areNotificationsEnabled(magazineId: String): Boolean =
        getMagazineSubscriptions()?.any { it.id == magazineId } == true

    /**
     * The magazine with [target] among the user's own and contributed magazines, as the server
     * has them now; null when it is not one of them or the request fails.
     */
    suspend fun getMagazine(target: String): flipboard.model.Magazine? = withContext(Dispatchers.IO) {
        val client = FlipboardManager.instance.configProvider.apiService
        val uid = FlipboardManager.instance.user.uid
        runCatching {
            (client.getMagazines(uid).blockingFirst().magazines.orEmpty() +
                client.getContributorMagazines(uid).blockingFirst().magazines.orEmpty())
                .firstOrNull { it.magazineTarget == target }
        }.getOrNull()
    }

    /** The contributors of the magazine with [target]; empty when the request fails. */
    suspend fun getContributors(target: String): List<Commentary> = withContext(Dispatchers.IO) {
        val sectionId = FlipboardManager.instance.user.findMagazineByTarget(target)?.remoteid ?: target
        runCatching {
            FlipboardManager.instance.configProvider.apiService.magazineContributors(sectionId).blockingFirst().contributors
        }.getOrDefault(emptyList())
    }

    /** Switches notifications on or off for [magazineIds]; true when the server accepted it. */
    suspend fun updateSubscriptions(subscribed: Boolean, magazineIds: List<String>): Boolean {
        val rawSections = magazineIds.joinToString(",")
        val result = if (subscribed) flapApi.updateBellStatus(rawSections) else flapApi.deleteBellStatus(rawSections)
        return result is ApiResult.Success
    }
}
