/*
 * Decides what happens after start-up. When the bloom filters need refreshing, it starts a sync
 * itself if automatic sync is enabled, or sends SHOULD_SYNCHRONIZE otherwise. With no refresh due,
 * pending filters or a pending sync trigger SYNC_FULL.
 */
package app.bloom.sync

import logging.AtsLogger
import com.selmemex.ats.model.LREvent
import kotlinx.coroutines.CoroutineScope

internal class LoadSdkRefresh {
    suspend fun run(scope: CoroutineScope) {
        val shouldRefresh = LRAtsManagerHelper.shouldRefreshBloomFilters()
        AtsLogger.info(scope, "Should refresh bloom filters: $shouldRefresh")

        if (shouldRefresh) {
            val configuration = LRAtsManagerHelper.getSettings()?.configuration
            // Missing settings or a missing sync configuration count as disabled.
            val isSyncEnabled = configuration?.syncConfiguration?.isAutomaticSyncEnabled == true
            if (isSyncEnabled) {
                LRAtsManagerHelper.startSync(null)
            } else {
                LRAtsManagerHelper.sendEvent(LREvent.SHOULD_SYNCHRONIZE)
            }
        } else if (LRAtsManagerHelper.hasPendingFilters() || LRAtsManagerHelper.hasPendingSync()) {
            LRAtsManagerHelper.sendEvent(LREvent.SYNC_FULL)
        }
    }
}
