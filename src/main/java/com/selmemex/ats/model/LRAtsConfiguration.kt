package com.selmemex.ats.model

/**
 * What the ATS SDK is initialised with: the app's placement id, an optional key for custom ids,
 * and whether the SDK runs in test mode.
 */
data class LRAtsConfiguration(
    val appId: String,
    val customIdKey: String? = null,
    val isTestMode: Boolean = false,
)
