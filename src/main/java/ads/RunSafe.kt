package ads

import ads2.logNonFatal

/**
 * Runs a viewability call so that a failure in the measurement code never reaches the ad: an
 * exception is reported as non-fatal and dropped.
 */
inline fun runSafe(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        logNonFatal(e, "Ad viewability call failed")
    }
}

/**
 * As runSafe, with the block's result; null when the block throws.
 */
inline fun <T> runSafeNullable(block: () -> T?): T? {
    return try {
        block()
    } catch (e: Exception) {
        logNonFatal(e, "Ad viewability call failed")
        null
    }
}
