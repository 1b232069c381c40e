/*
 * Drives SDK start-up in three ordered steps: the checks on the default dispatcher, then
 * prepareSdk in the caller's context, then the refresh decision. Any check that throws skips the
 * later steps.
 */
package app.bloom.sync

import logging.AtsLogger
import com.selmemex.ats.model.SdkStatus
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadSdk {
    suspend fun run(scope: CoroutineScope) {
        try {
            withContext(Dispatchers.Default) {
                LoadSdkCheck().run(this)
            }
            LRAtsManagerHelper.prepareSdk()
            withContext(Dispatchers.Default) {
                LoadSdkRefresh().run(this)
            }
        } catch (e: CancellationException) {
            AtsLogger.debug(scope, "Fetching configuration has been canceled.")
        } catch (e: Exception) {
            // Any failure, including the require checks in LoadSdkCheck, sets ERROR status and
            // tells listeners that initialization failed. Cancellation bypasses this.
            AtsLogger.error(scope, e.localizedMessage)
            LRAtsManagerHelper.setStatus(SdkStatus.ERROR)
            LRAtsManagerHelper.notifyInitialized(
                false,
                ErrorReport(e.localizedMessage ?: "Unknown error occurred!")
            )
        }
    }
}
