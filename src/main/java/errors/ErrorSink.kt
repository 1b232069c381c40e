package errors

/**
 * Receives errors the app recovers from, to report them (with optional extra info).
 */
interface ErrorSink {
    fun reportError(throwable: Throwable, extraInfo: String?)
}
