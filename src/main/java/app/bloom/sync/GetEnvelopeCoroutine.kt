/*
 * Turns one identifier into an envelope request on the IO dispatcher. It first checks the device
 * country and then consent under the resolved legal rule. Email, hashed email, phone and custom
 * identifiers go through sendIdentifiers, each with its own envelope type code. An identifier that
 * already holds an envelope is fetched straight from the envelope service. Every failure except
 * cancellation ends in notifyEnvelope with a null envelope and an ErrorReport.
 */
package app.bloom.sync

import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRCustomIdentifier
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LREnvelopeIdentifier
import com.selmemex.ats.model.LRHashedEmailIdentifier
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.LRPhoneIdentifier
import com.selmemex.ats.model.LegalRule
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import logging.AtsLogger
import kotlinx.coroutines.Dispatchers

internal suspend fun getEnvelopeCoroutine(data: LRIdentifierData) {
    withContext(Dispatchers.IO) {
        // Fallback text for the ErrorReport when an exception has no localized message.
        val unknownErrorLiteral = "Unknown error occurred!"
        try {

            if(isDeviceCountryEnabled()) {
                // The rule is stored before the consent check, and the envelope branch below reads
                // a rule back through getLegalRule.
                val lastLegalRule: LegalRule = resolveLegalRule()
                setLegalRule(lastLegalRule)
                val hasConsent = hasConsent(lastLegalRule)

                AtsLogger.debug(this, "Consent present: $hasConsent")
                if (hasConsent) {
                    // Both email types map to the same three hash keys, and empty or null hashes
                    // become null values, so an empty sha1 yields "SHA-1" to null.
                    when (data) {
                        is LREmailIdentifier -> {
                            sendIdentifiers(
                                identifiers = mapOf(
                                    "SHA-1" to data.sha1.takeIf { !it.isNullOrEmpty() },
                                    "SHA-256" to data.sha256.takeIf { !it.isNullOrEmpty() },
                                    "MD5" to data.md5.takeIf { !it.isNullOrEmpty() }
                                ),
                                envelopeType = 4,
                                identifier = data
                            )
                        }

                        is LRHashedEmailIdentifier -> {
                            sendIdentifiers(
                                identifiers = mapOf(
                                    "SHA-1" to data.sha1.takeIf { !it.isNullOrEmpty() },
                                    "SHA-256" to data.sha256.takeIf { !it.isNullOrEmpty() },
                                    "MD5" to data.md5.takeIf { !it.isNullOrEmpty() }
                                ),
                                envelopeType = 4,
                                identifier = data
                            )
                        }

                        is LRPhoneIdentifier -> {
                            // Phone sends its sha1 unfiltered under code 11, and custom ids use
                            // code 15.
                            sendIdentifiers(
                                identifiers = mapOf("SHA-1" to data.sha1),
                                envelopeType = 11,
                                identifier = data
                            )
                        }

                        is LRCustomIdentifier -> {
                            sendIdentifiers(
                                identifiers = mapOf("CustomId" to data.customId),
                                envelopeType = 15,
                                identifier = data
                            )
                        }

                        is LREnvelopeIdentifier -> {
                            // The call chain yields null if the service or its result is null.
                            // Because apply returns the envelope itself, the elvis branch reports
                            // an error only in that null case.
                            getEnvelopeService()?.fetchEnvelope(
                                Envelope(envelope = data.envelope),
                                getLegalRule(),
                                getGeolocationRepository()?.getGeolocation(),
                                4,
                                "//" + getContext()?.packageName.orEmpty()
                            )?.apply {
                                notifyEnvelope(envelope = this, error = null, identifier = data)
                            } ?: notifyEnvelope(
                                envelope = null,
                                identifier = data,
                                error = ErrorReport("Unable to get the envelope for identifier.")
                            )
                        }
                    }
                } else {
                    // Both guard failures throw IllegalArgumentException, so the matching catch
                    // below reports them through notifyEnvelope.
                    throw IllegalArgumentException("No consent provided by user!")
                }
            } else {
                throw IllegalArgumentException(
                    "Device country is not enabled in ATS placement."
                )
            }
        } catch (exception: CancellationException) {
            AtsLogger.debug(
                this,
                "Consent check has been canceled."
            )
        } catch (exception: IllegalArgumentException) {
            AtsLogger.error(this, exception.localizedMessage)
            notifyEnvelope(
                envelope = null,
                identifier = data,
                error = ErrorReport(exception.localizedMessage ?: unknownErrorLiteral)
            )
        } catch (exception: Exception) {
            // Any other exception, including ones from sendIdentifiers or the fetch, gets the same
            // null-envelope error report.
            AtsLogger.error(this, exception.localizedMessage)
            notifyEnvelope(
                envelope = null,
                identifier = data,
                error = ErrorReport(exception.localizedMessage ?: unknownErrorLiteral)
            )
        }
    }
}
