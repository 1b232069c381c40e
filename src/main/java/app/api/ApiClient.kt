package app.api

import app.bloom.sync.ConfigurationProvider
import ats.api.AtsApiClient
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
}
