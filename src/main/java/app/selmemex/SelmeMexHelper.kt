/*
 * Obtains an envelope ID for the signed-in "flipboard" account's normalized email from
 * LRAtsManager, caches it in user preferences and offers it to coroutines and to RxJava callers.
 * getEnvelopeId runs on the IO dispatcher and checks, in order, the config switch, a change of
 * email, the cached ID, a missing email and the SDK status. Only then does it initialize the SDK
 * if needed and fetch the envelope. initializeSdk and retrieveEnvelopeId each turn a callback API
 * into a suspend call with suspendCoroutine. The cached ID and its email are written together only
 * after a successful fetch.
 */
package app.selmemex

import android.util.Log
import app.prefs.PrefsDelegates
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LRHashedEmailIdentifier
import com.selmemex.ats.model.SdkStatus
import app.bloom.sync.LRAtsManager
import app.bloom.sync.ErrorReport
import app.sync.SuccessCallback
import app.sync.EnvelopeCallback
import flipboard.service.AppPreferences
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LogTag
import kotlinx.coroutines.Dispatchers
import text.EmailNormalizer
import text.Hashing
import text.lazyDelegate
import io.reactivex.rxjava3.core.Observable

object SelmeMexHelper {
    private val tag = LogTag("selmemex")

    /**
     * Counts failed SDK initializations in this object's memory and is raised only by a failed
     * init callback; once it reaches 3, initializeSdk stops calling the SDK.
     */
    private var initFailures = 0

    /**
     * Normalized email of the last successful fetch, backed by a string preference; getEnvelopeId
     * compares it with the current email to decide whether to reset the SDK.
     */
    private var lastEmailUsed: String? by lazyDelegate { PrefsDelegates.stringPref(AppPreferences.userPrefs, "selmemex_last_email_used") }

    /**
     * Cached envelope ID, backed by a string preference; it is cleared on an email change and set
     * only together with lastEmailUsed.
     */
    private var envelopeId: String? by lazyDelegate { PrefsDelegates.stringPref(AppPreferences.userPrefs, "selmemex_envelope_id") }

    /** Gets envelope ID, loads SDK etc as necessary. */
    suspend fun getEnvelopeId(): String? = withContext(Dispatchers.IO) {
        // This switch is checked first, so when it is set no SDK call or preference write happens.
        if (ConfigLoader.config.disableSelmeMexUnifiedId) {
            if (LogTag.isLoggable()) Log.d(tag.name(), "[getEnvelopeId] DisableSelmeMexUnifiedId = true, returning empty envelope ID")
            return@withContext null
        }

        val account = FlipboardManager.instance.user.getAccount("flipboard")
        val email = account?.email?.let { EmailNormalizer.normalize(it) }

        // Reset SDK if account changed.
        if (lastEmailUsed != email) {
            if (LogTag.isLoggable()) Log.d(tag.name(), "[getEnvelopeId] account changed, resetting SelmeMex SDK")
            LRAtsManager.resetSdk()
            envelopeId = null
        }

        // Already gotten envelope ID?
        envelopeId?.let {
            if (LogTag.isLoggable()) Log.d(tag.name(), "[getEnvelopeId] using current envelope ID: $it")
            return@withContext it
        }

        // No email or anonymous user?
        if (email == null) {
            if (LogTag.isLoggable()) Log.d(tag.name(), "[getEnvelopeId] no email or anonymous user, returning empty envelope ID")
            return@withContext null
        }

        // Init SDK if it isn't.
        val status = LRAtsManager.getSdkStatus()
        // Any status other than READY leads to an initializeSdk attempt.
        when (status) {
            SdkStatus.READY -> if (LogTag.isLoggable()) Log.d(tag.name(), "[getEnvelopeId] SelmeMex already initialized")
            else -> {
                if (!initializeSdk()) {
                    if (LogTag.isLoggable()) Log.d(tag.name(), "[getEnvelopeId] SDK initialization failed, returning empty envelope ID")
                    return@withContext null
                }
            }
        }

        return@withContext retrieveEnvelopeId(email)
    }

    /** Initialize SDK. Returns false if it failed. */
    private suspend fun initializeSdk(): Boolean = suspendCoroutine {
        // After three failed callbacks this resumes false at once, so every later getEnvelopeId
        // call returns null while this object lives.
        if (initFailures >= 3) {
            if (LogTag.isLoggable()) Log.d(tag.name(), "[initializeSdk] init failed 3 times already, not trying again")
            it.resume(false)
        } else {
            if (LogTag.isLoggable()) Log.d(tag.name(), "[initializeSdk] initializing...")
            // Consent is set before initialize on every attempt.
            LRAtsManager.setHasConsentForNoLegislation(true)
            LRAtsManager.initialize(
                    LRAtsConfiguration("YOUR_SELMEMEX_APP_ID", null, false),
                    object: SuccessCallback {
                        override fun onComplete(success: Boolean, error: ErrorReport?) {
                            if (success) {
                                if (LogTag.isLoggable()) Log.d(tag.name(), "[initializeSdk] success")
                            } else {
                                if (LogTag.isLoggable()) Log.d(tag.name(), "[initializeSdk] failed, error: ${error?.message}")
                                initFailures++
                            }
                            it.resume(success)
                        }
                    }
            )
        }
    }

    /** Retrieves envelope ID; null if failed. */
    private suspend fun retrieveEnvelopeId(normalizedEmail: String): String? = suspendCoroutine {
        if (LogTag.isLoggable()) Log.d(tag.name(), "[retrieveEnvelopeId] retrieving...")
        // The identifier carries three different Hashing outputs of the same normalized email.
        LRAtsManager.getEnvelope(
                LRHashedEmailIdentifier(Hashing.hexDigest(normalizedEmail), Hashing.hash(normalizedEmail), Hashing.fingerprint(normalizedEmail)),
                object: EnvelopeCallback {
                    override fun onComplete(envelope: Envelope?, error: ErrorReport?) {
                        val envelopeValue = envelope?.envelope
                        // A missing envelope or a null value inside it counts as failure, even
                        // when no error is reported.
                        if (envelopeValue != null) {
                            if (LogTag.isLoggable()) Log.d(tag.name(), "[retrieveEnvelopeId] success, envelope: $envelope")
                            // Failure leaves lastEmailUsed unchanged, so a failed fetch after an
                            // account change causes another SDK reset on the next call.
                            lastEmailUsed = normalizedEmail
                            envelopeId = envelopeValue
                            it.resume(envelopeValue)
                        } else {
                            if (LogTag.isLoggable()) Log.d(tag.name(), "[retrieveEnvelopeId] failed, envelope: $envelope, error: ${error?.message}")
                            it.resume(null)
                        }
                    }
                }
        )
    }

    /**
     * An Observable that emits exactly one item then completes, or fails if fetching throws.
     * The item is empty if no envelope ID could be obtained.
     */
    fun getEnvelopeIdRx(): Observable<String> = Observable.create<String> { emitter ->
        GlobalScope.launch(object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            // This element serves as both the context element and the exception handler, so a
            // throw from getEnvelopeId reaches emitter.onError.
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                emitter.onError(exception)
            }
        }) {
            val id = getEnvelopeId()
            // RxJava emitters reject null, so a missing ID is sent as the empty string.
            emitter.onNext(id ?: "")
            emitter.onComplete()
        }
    }
}
