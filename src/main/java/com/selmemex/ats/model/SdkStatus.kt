package com.selmemex.ats.model

/**
 * Where the ATS SDK stands: not initialised yet (or reset), ready, or failed to initialise.
 */
enum class SdkStatus {
    NOT_INITIALIZED,
    READY,
    ERROR,
}
