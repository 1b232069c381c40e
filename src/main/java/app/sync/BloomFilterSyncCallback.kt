/*
 * Reports a bloom filter sync's final status, with an ErrorReport when one is given.
 */
package app.sync

import app.bloom.sync.ErrorReport
import com.selmemex.ats.model.BloomFilterSyncStatus

interface BloomFilterSyncCallback {
    fun onComplete(status: BloomFilterSyncStatus, error: ErrorReport?)
}
