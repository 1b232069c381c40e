package app.bloom.sync

/**
 * The source of the ATS configuration that [app.api.ApiClient] is handed.
 */
interface ConfigurationProvider
