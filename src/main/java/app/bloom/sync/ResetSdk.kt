/*
 * Returns the SDK to an uninitialized state. It clears in-memory state, status, legal rule,
 * configuration and readiness, then storage and caches. Only afterwards does it send RESET and log
 * that initialization is needed again.
 */
package app.bloom.sync

import logging.AtsLogger
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.SdkStatus
import kotlinx.coroutines.CoroutineScope

class ResetSdk {
    suspend fun run(scope: CoroutineScope) {
        LRAtsManagerHelper.clearState()

        LRAtsManagerHelper.setStatus(SdkStatus.NOT_INITIALIZED)

        LRAtsManagerHelper.setLegalRule(null)
        LRAtsManagerHelper.setAtsConfiguration(null)
        LRAtsManagerHelper.setSdkReady(false)

        LRAtsManagerHelper.clearStorage()
        LRAtsManagerHelper.resetCaches()

        LRAtsManagerHelper.sendEvent(LREvent.RESET)
        AtsLogger.warning(scope, "LRAts SDK has been reset. Please initialize it in order to start using it again.")
    }
}
