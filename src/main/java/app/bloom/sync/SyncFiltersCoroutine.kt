/*
 * Runs syncFiltersBody on Dispatchers.IO and turns any exception it throws into an ErrorReport
 * through onSyncResult. Cancellation is caught before the general Exception handler because it is
 * itself an Exception.
 */
package app.bloom.sync

import app.sync.BloomFilterSyncCallback
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.LREvent
import logging.AtsLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.syncFilters(listener: BloomFilterSyncCallback?) {
    try {
        withContext(Dispatchers.IO) { syncFiltersBody(listener) }
    } catch (e: CancellationException) {
        AtsLogger.log(this, "Bloom filter sync has been canceled.")
        LRAtsManagerHelper.onSyncResult(
            null,
            ErrorReport("Error occurred while trying to sync bloom filters: ${e.message}")
        )
        // Rethrowing keeps cancellation propagating to the caller. This path sets no ERROR status
        // and tracks no event.
        throw e
    } catch (e: Exception) {
        LRAtsManagerHelper.setSyncStatus(BloomFilterSyncStatus.ERROR)
        LRAtsManagerHelper.onSyncResult(
            null,
            ErrorReport("Error occurred while trying to sync bloom filters: ${e.message}")
        )
        LRAtsManagerHelper.trackEvent(LREvent.SYNC_ERROR)
    }
}
