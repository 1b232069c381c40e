package com.selmemex.ats.model

/**
 * How a sync of the deal bloom filters ended: every filter stored, an error, or no connection.
 */
enum class DealIDStatus {
    FULL,
    ERROR,
    OFFLINE,
}
