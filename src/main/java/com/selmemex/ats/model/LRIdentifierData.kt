package com.selmemex.ats.model

import java.security.MessageDigest

/**
 * A user identifier the ATS SDK can exchange for an envelope.
 */
sealed class LRIdentifierData

/** A plain email address; the SDK sends only its hashes. */
class LREmailIdentifier(val email: String) : LRIdentifierData() {
    val sha1: String? get() = hexDigest("SHA-1", email)
    val sha256: String? get() = hexDigest("SHA-256", email)
    val md5: String? get() = hexDigest("MD5", email)
}

/** An email address that the caller has already hashed. */
class LRHashedEmailIdentifier(
    val sha1: String?,
    val sha256: String?,
    val md5: String?,
) : LRIdentifierData()

/** A phone number; the SDK sends only its SHA-1 hash. */
class LRPhoneIdentifier(val phoneNumber: String) : LRIdentifierData() {
    val sha1: String? get() = hexDigest("SHA-1", phoneNumber)
}

/** A custom id the placement is set up for. */
class LRCustomIdentifier(val customId: String) : LRIdentifierData()

/** An envelope obtained earlier, to be refreshed. */
class LREnvelopeIdentifier(val envelope: String) : LRIdentifierData()

private fun hexDigest(algorithm: String, value: String): String =
    MessageDigest.getInstance(algorithm).digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
