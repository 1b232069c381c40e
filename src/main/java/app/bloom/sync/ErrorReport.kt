package app.bloom.sync

/**
 * An error the ATS steps hand to their callbacks, with a message a person can read.
 */
data class ErrorReport(val message: String)
