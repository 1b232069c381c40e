/*
 * Caches per-item social activity fetched from the service and answers comment-count and like
 * queries from that cache. fetchActivity fills an LRU cache keyed by social ID, and the getters
 * fall back to 0 or false for any ID that is not cached or was evicted. setLiked sends the like or
 * unlike request and then updates the cached entry in place, so later isLiked calls reflect the
 * change without refetching.
 */
package commentary

import android.util.Log
import androidx.collection.LruCache
import model.RootComment
import app.feed.CommentaryProvider
import app.flap.FlapApi
import flipboard.util.Logger
import network.toResult
import resource.Resource
import flipboard.service.FlipboardManager
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

class ActivityRepository(
    private val flapService: FlapApi,
    private val flipboardManager: FlipboardManager,
) {
    companion object {
        private val LOGGER = Logger("activity-repo")
    }

    /**
     * Holds at most 500 entries and drops the least recently used ones, after which the getters
     * treat the ID as unknown.
     */
    private val activityCache = LruCache<String, RootComment>(500)

    suspend fun fetchActivity(socialIds: Collection<String>) {
        if (socialIds.isEmpty()) {
            if (Logger.isEnabled) {
                Log.d(LOGGER.tag, "[fetchActivity] no social IDs")
            }

            return
        }

        if (Logger.isEnabled) {
            Log.d(LOGGER.tag, "[fetchActivity] fetching activity for ${socialIds.size} social IDs:")
        }

        // The request runs on the IO dispatcher; any non-success result becomes null, so nothing
        // is cached and no error is raised.
        val activity = withContext(Dispatchers.IO) {
            val result = flapService.getActivity(socialIds)
                .toResult { it.items }
            (result as? Resource.Success)?.value
        }

        activity?.forEach { item ->
            if (Logger.isEnabled) {
                // Builds a log suffix from the non-empty lists: 3 likes, 2 comments and no flips
                // give " -> (3 likes, 2 comments)", and all-empty lists give "".
                val entityDetails = mapOf(
                    item.likes to "likes",
                    item.comments to "comments",
                    item.flips to "flips",
                )
                    .filterKeys { key -> key.isNotEmpty() }
                    .let { map ->
                        when {
                            map.isEmpty() -> ""
                            else -> map.entries
                                .joinToString(prefix = " -> (", postfix = ")") { "${it.key.size} ${it.value}" }
                        }
                    }

                Log.d(LOGGER.tag, "[fetchActivity]  - ${item.socialId}$entityDetails")
            }

            // A later fetch for the same ID replaces the earlier entry.
            activityCache.put(item.socialId, item)
        }
    }

    fun getCommentCount(socialId: String): Int {
        return activityCache.get(socialId)?.commentCount ?: 0
    }

    fun isLiked(socialId: String): Boolean {
        // Without a "flipboard" account, nothing counts as liked.
        val user = flipboardManager.user.getAccount("flipboard") ?: return false
        return activityCache.get(socialId)?.isLikedBy(CommentaryProvider.flipboard, user.serviceId) ?: false
    }

    suspend fun setLiked(socialId: String, isLiked: Boolean) {
        val user = flipboardManager.user.getAccount("flipboard") ?: return

        if (isLiked) {
            flapService.likeItem(socialId)
        } else {
            flapService.unlikeItem(socialId)
        }

        // Only an entry that is already cached is updated, and an uncached ID stays uncached.
        activityCache.get(socialId)?.updateLiked(
            isLiked,
            CommentaryProvider.flipboard,
            user.serviceId,
            user.screenName,
            user.name,
            user.profileImageUrl,
            flipboardManager.user.uid,
        )
    }
}
