package com.selmemex.ats.model

import kotlinx.serialization.Serializable

/** Where the device is, as the ATS geolocation endpoint reports it. */
@Serializable
data class Geolocation(
    val country: String? = null,
    val region: String? = null,
)

/** The ATS on-device configuration file. */
@Serializable
data class Configuration(
    val configurationId: String? = null,
    val enabledCountries: List<String>? = null,
    val syncConfiguration: SyncConfiguration? = null,
)

/** How the deal bloom filters are kept in sync. */
@Serializable
data class SyncConfiguration(
    val isAutomaticSyncEnabled: Boolean = false,
)

/** The envelope endpoints' answer. */
@Serializable
data class EnvelopeResponse(
    val envelope: String? = null,
)

/** One active deal with the bloom filter that belongs to it, to be fetched from [url]. */
@Serializable
data class BloomFilterResponse(
    val dealId: String? = null,
    val dealName: String? = null,
    val status: String? = null,
    val version: Int? = null,
    val expiryDate: Long? = null,
    val salt: String? = null,
    val inputSize: Int? = null,
    val sizeInBytes: Long? = null,
    val dateCreated: Long? = null,
    val accuracy: Double? = null,
    val creator: String? = null,
    val url: String? = null,
)

/** The body of a failed ATS response. */
@Serializable
data class ErrorBody(
    val message: String? = null,
)

/** Diagnostic data the SDK posts to a debug url. */
@Serializable
data class DebugData(
    val logs: List<String> = emptyList(),
)
