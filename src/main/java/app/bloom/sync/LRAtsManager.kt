// Stand-in for the public facade of the on-device ATS identity SDK, which no registry here serves. Only
// the members the app calls (SelmeMexHelper), written from them: each one runs the SDK's own steps in
// app/bloom/sync (LoadSdk, ResetSdk, getEnvelopeCoroutine) and answers through the app's callbacks.
// The real SDK names its service's host inside itself; this one reads it from its own setting, BASE_URL_SETTING
// in the preferences file SETTINGS_FILE, and reaches no service while that is unset.
package app.bloom.sync

import app.sync.EnvelopeCallback
import app.sync.SuccessCallback
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.SdkStatus
import flipboard.service.FlipboardManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object LRAtsManager {
    const val SETTINGS_FILE = "ats_sdk_settings"
    const val BASE_URL_SETTING = "base_url"

    /** Initialises the SDK with [configuration]; [callback] hears whether it became ready. */
    fun initialize(configuration: LRAtsConfiguration, callback: SuccessCallback) {
        LRAtsManagerHelper.setAtsConfiguration(configuration)
        LRAtsManagerHelper.setInitCallback(callback)
        val context = FlipboardManager.instance.appContext
        LRAtsManagerHelper.connect(context, context.getSharedPreferences(SETTINGS_FILE, 0).getString(BASE_URL_SETTING, null))
        LRAtsManagerHelper.scope.launch { LoadSdk().run(this) }
    }

    fun getSdkStatus(): SdkStatus = LRAtsManagerHelper.getStatus()

    /** Clears the SDK's state and storage; it must be initialised again before use. */
    fun resetSdk() {
        runBlocking { ResetSdk().run(this) }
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
