// Stand-in for the public facade of the on-device ATS identity SDK, which no registry here serves. Only
// the members the app calls (SelmeMexHelper), written from them: each one runs the SDK's own steps in
// app/bloom/sync (LoadSdk, ResetSdk, getEnvelopeCoroutine) and answers through the app's callbacks.
package app.bloom.sync

import app.sync.EnvelopeCallback
import app.sync.SuccessCallback
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.SdkStatus
import kotlinx.coroutines.launch

object LRAtsManager {

    /** Initialises the SDK with [configuration]; [callback] hears whether it became ready. */
    fun initialize(configuration: LRAtsConfiguration, callback: SuccessCallback) {
        LRAtsManagerHelper.setAtsConfiguration(configuration)
        LRAtsManagerHelper.setInitCallback(callback)
        LRAtsManagerHelper.scope.launch { LoadSdk().run(this) }
    }

    fun getSdkStatus(): SdkStatus = LRAtsManagerHelper.getStatus()

    /** Clears the SDK's state and storage; it must be initialised again before use. */
    fun resetSdk() {
        LRAtsManagerHelper.scope.launch { ResetSdk().run(this) }
    }

    /** Whether the user consents when no privacy law covers them. */
    fun setHasConsentForNoLegislation(hasConsent: Boolean) {
        LRAtsManagerHelper.hasConsentForNoLegislation = hasConsent
    }

    /** Looks up the envelope of [identifier]; [callback] gets it or an error report. */
    fun getEnvelope(identifier: LRIdentifierData, callback: EnvelopeCallback) {
        LRAtsManagerHelper.addEnvelopeCallback(identifier, callback)
        LRAtsManagerHelper.scope.launch { getEnvelopeCoroutine(identifier) }
    }
}
