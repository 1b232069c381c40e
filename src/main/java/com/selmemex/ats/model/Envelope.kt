package com.selmemex.ats.model

/**
 * An ATS envelope: the identity token the service returns for a user's identifiers.
 */
data class Envelope(val envelope: String? = null)
