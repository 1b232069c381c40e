package com.selmemex.ats.model

/**
 * The events the ATS SDK reports to its listeners.
 */
enum class LREvent {
    LOADING,
    SHOULD_SYNCHRONIZE,
    SYNC_FULL,
    SYNC_ERROR,
    RESET,
}
