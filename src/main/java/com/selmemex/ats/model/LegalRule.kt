package com.selmemex.ats.model

/**
 * The privacy law that applies to the user, which decides what consent the SDK needs.
 */
enum class LegalRule {
    GDPR,
    US_PRIVACY,
    NO_LEGISLATION,
}
