package app.api

import app.bloom.sync.ConfigurationProvider
import ats.api.AtsApiClient
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import envelope.EnvelopeProvider

/**
 * Open so it can be subclassed. Both providers may be null.
 */
internal open class ApiClient(
        retrofitClient: AtsApiClient,
        configurationProvider: ConfigurationProvider?,
        envelopeProvider: EnvelopeProvider?) {

    private val client: AtsApiClient = retrofitClient
    private val configProvider: ConfigurationProvider? = configurationProvider
    private val envelopeProvider: EnvelopeProvider? = envelopeProvider

    /**
     * Asks the envelope service for the envelope of the given identifier hashes, each sent with
     * the identifier type [flags]; [appId] is the application type. Null when the service answers
     * with an error or without an envelope.
     */
    suspend fun getEnvelope(
        sha1: String?,
        sha256: String?,
        md5: String?,
        customId: String?,
        flags: Int,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        userAgent: String,
        appId: Int,
    ): Envelope? {
        val response = client.envelopeService.getEnvelope(
            null,
            sha1?.let { flags }, sha1,
            sha256?.let { flags }, sha256,
            md5?.let { flags }, md5,
            customId?.let { flags }, customId,
            null, null, null, null,
            appId,
            userAgent,
            emptyMap(),
        )
        val envelope = response.body()?.envelope
        return if (response.isSuccessful && envelope != null) Envelope(envelope = envelope) else null
    }
}
