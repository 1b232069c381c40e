/*
 * Delivers a fetched Envelope or an ErrorReport; both arguments are nullable.
 */
package app.sync

import app.bloom.sync.ErrorReport
import com.selmemex.ats.model.Envelope

interface EnvelopeCallback {
    fun onComplete(envelope: Envelope?, error: ErrorReport?)
}
