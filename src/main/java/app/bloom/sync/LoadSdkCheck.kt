/*
 * Gates start-up. It emits LOADING, loads configuration and local and cached data, and enforces
 * three preconditions with require: context present, country enabled and consent given. Each
 * require throws IllegalArgumentException, which stops the caller's load sequence.
 */
package app.bloom.sync

import logging.AtsLogger
import com.selmemex.ats.model.LREvent
import kotlinx.coroutines.CoroutineScope

internal class LoadSdkCheck {
    suspend fun run(scope: CoroutineScope) {
        LRAtsManagerHelper.sendEvent(LREvent.LOADING)
        // This runs after LOADING is sent, so listeners see LOADING even when the context check
        // fails.
        require(LRAtsManagerHelper.context != null) { "Context is null." }

        val config = LRAtsManagerHelper.getAtsConfiguration()
        if (config?.isTestMode == true) {
            AtsLogger.warning(
                scope,
                """
                    
                    -------------------------------------------------------------------
                    SDK is in test mode.  'Test Mode' feature is to be deprecated soon.
                    -------------------------------------------------------------------
                    """.trimIndent()
            )
        }

        LRAtsManagerHelper.fetchInitialData()
        AtsLogger.debug(scope, LRAtsManagerHelper.getSettings()?.configuration.toString())

        LRAtsManagerHelper.loadLocalData()
        LRAtsManagerHelper.loadConfigFromCache()

        require(
            LRAtsManagerHelper.isCountryEnabled()
        ) { "Device country is not enabled in ATS placement." }


        // The rule is stored before consent is checked, so it stays set even when consent is
        // missing and the require below throws.
        val rule = LRAtsManagerHelper.currentLegalRule()
        LRAtsManagerHelper.setLegalRule(rule)
        val hasConsent = LRAtsManagerHelper.hasConsent(
            rule
        )
        AtsLogger.debug(scope, "Consent present: $hasConsent")
        require(hasConsent) { "No consent provided by user!" }
    }
}
