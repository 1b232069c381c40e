package com.selmemex.ats.model

/**
 * How the last bloom filter sync ended: every filter stored, or an error.
 */
enum class BloomFilterSyncStatus {
    FULL,
    ERROR,
}
