/*
 * Runs an envelope lookup on the default dispatcher and reports the outcome for one identifier
 * through handleEnvelope. Success hands over the envelope. A null result or a thrown exception
 * sends an error report instead. Cancellation is only logged, so a cancelled fetch reports no
 * result at all.
 */
package app.bloom.sync

import logging.AtsLogger
import com.selmemex.ats.model.LRIdentifierData
import java.util.HashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GetEnvelopeForIdentifier(
    private val data: LRIdentifierData,
    private val hashes: HashMap<String, String>,
    private val flags: Int,
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            val envelope = withContext(Dispatchers.Default) {
                EnvelopeLookup(hashes, flags).run()
            }

            if (envelope != null) {
                LRAtsManagerHelper.handleEnvelope(
                    data = data,
                    envelope = envelope
                )
            } else {
                LRAtsManagerHelper.handleEnvelope(
                    data = data,
                    errorReport = ErrorReport("Unable to get the envelope for identifier.")
                )
            }
        } catch (e: CancellationException) {
            // This catch must come before the Exception one. CancellationException is an Exception
            // subclass, so otherwise a cancellation would be reported as a lookup error.
            AtsLogger.debug(scope, "Fetching envelope has been canceled.")
        } catch (e: Exception) {
            LRAtsManagerHelper.handleEnvelope(
                data = data,
                errorReport = ErrorReport("Error occurred while getting the envelope: ${e.message}")
            )
        }
    }
}
