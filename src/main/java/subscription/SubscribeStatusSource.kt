package subscription

import app.flap.FlapApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import network.ApiResult

/**
 * The magazines whose bell notifications the user has turned on, by feed id.
 */
interface SubscribeStatusSource {
    /** The feed ids with the bell on, again after every change. */
    fun subscriptions(): Flow<List<String>>

    /** Loads the feed ids with the bell on from the server. */
    suspend fun refresh()

    /** Turns the bell of [feedIds] on or off; false when the server refused. */
    suspend fun setSubscribed(subscribed: Boolean, feedIds: List<String>): Boolean
}

/**
 * Keeps the bell states the server gives, and changes them through the server.
 */
class SubscribeStatusRepository(private val flapApi: FlapApi) : SubscribeStatusSource {

    private val subscribedFeedIds = MutableStateFlow<List<String>>(emptyList())

    override fun subscriptions(): Flow<List<String>> = subscribedFeedIds

    override suspend fun refresh() {
        val result = flapApi.getSubscriptions()
        if (result is ApiResult.Success) {
            subscribedFeedIds.value = result.data.items.map { it.remoteId }
        }
    }

    override suspend fun setSubscribed(subscribed: Boolean, feedIds: List<String>): Boolean {
        val rawSections = feedIds.joinToString(",")
        val result = if (subscribed) flapApi.updateBellStatus(rawSections) else flapApi.deleteBellStatus(rawSections)
        if (result !is ApiResult.Success) return false
        subscribedFeedIds.value = if (subscribed) {
            (subscribedFeedIds.value + feedIds).distinct()
        } else {
            subscribedFeedIds.value - feedIds.toSet()
        }
        return true
    }
}
