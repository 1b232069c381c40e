/*
 * Runs one bloom filter sync and reports its outcome through LRAtsManagerHelper: it prepares the
 * service, loads filters only when a listener is given, and requires connectivity before syncing.
 * The DealIDStatus from sync picks the path. OFFLINE, and ERROR with a recorded lastError, set
 * ERROR, report an ErrorReport, track SYNC_ERROR and return. FULL records a full status, and every
 * other result retries. Paths that don't return end by passing the current sync status to
 * onSyncResult.
 */
package app.bloom.sync

import app.sync.BloomFilterSyncCallback
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.LREvent
import logging.AtsLogger
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.syncFiltersBody(listener: BloomFilterSyncCallback?) {
    AtsLogger.log(this, "Sync of the bloom filters started...")
    LRAtsManagerHelper.bloomFilterService()?.prepare()
    if (listener != null) {
        LRAtsManagerHelper.bloomFilterService()?.loadFilters()
    }
    // A null checker or a null answer counts as disconnected, since only a definite true passes.
    if (LRAtsManagerHelper.connectivityChecker()?.isConnected() != true) {
        LRAtsManagerHelper.setSyncStatus(BloomFilterSyncStatus.ERROR)
        AtsLogger.logError(this, "Unable to sync bloom filters. No internet connection.")
        LRAtsManagerHelper.onSyncResult(
            null,
            ErrorReport("Unable to sync bloom filters. No internet connection.")
        )
        LRAtsManagerHelper.trackEvent(LREvent.SYNC_ERROR)
        return
    }

    // This passes true only if connectivity dropped after the check above. A null service gives a
    // null status, which falls to the else branch.
    val status = LRAtsManagerHelper.bloomFilterService()?.sync(
        LRAtsManagerHelper.connectivityChecker()?.isConnected() == false
    )
    when (status) {
        DealIDStatus.FULL -> {
            LRAtsManagerHelper.setSyncStatus(com.selmemex.ats.model.BloomFilterSyncStatus.FULL)
            LRAtsManagerHelper.trackEvent(LREvent.SYNC_FULL)
        }

        DealIDStatus.ERROR -> {
            // An ERROR without a recorded lastError is handled like an unknown status: retry, then
            // handle a freshly fetched status.
            if (LRAtsManagerHelper.lastError() != null) {
                LRAtsManagerHelper.setSyncStatus(BloomFilterSyncStatus.ERROR)
                AtsLogger.logError(this, "Failed to sync bloom filters.")
                LRAtsManagerHelper.onSyncResult(
                    null,
                    ErrorReport("Failed to sync bloom filters.")
                )
                LRAtsManagerHelper.trackEvent(LREvent.SYNC_ERROR)
                return
            }
            LRAtsManagerHelper.bloomFilterService()?.retry()
            LRAtsManagerHelper.handleDealIdStatus(LRAtsManagerHelper.fetchDealIdStatus())
        }
        
        DealIDStatus.OFFLINE -> {
            LRAtsManagerHelper.setSyncStatus(BloomFilterSyncStatus.ERROR)
            AtsLogger.logError(this, "Failed to sync bloom filters. No internet connection.")
            LRAtsManagerHelper.onSyncResult(
                null,
                ErrorReport("Failed to sync bloom filters. No internet connection.")
            )
            LRAtsManagerHelper.trackEvent(LREvent.SYNC_ERROR)
            return
        }
        else -> {
            LRAtsManagerHelper.bloomFilterService()?.retry()
            LRAtsManagerHelper.handleDealIdStatus(LRAtsManagerHelper.fetchDealIdStatus())
        }
    }

    // On the retry paths this runs after the refetched status was handled, so the original status
    // is applied last.
    LRAtsManagerHelper.handleDealIdStatus(status)
    AtsLogger.logInfo(this, "Bloom filter sync status: ${LRAtsManagerHelper.syncStatus()}")
    LRAtsManagerHelper.onSyncResult(LRAtsManagerHelper.syncStatus(), null)
}
