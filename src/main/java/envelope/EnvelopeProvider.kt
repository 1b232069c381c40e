package envelope

/**
 * The source of ATS envelopes that [app.api.ApiClient] is handed.
 */
interface EnvelopeProvider
