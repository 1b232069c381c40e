package logging

/**
 * Reports handled exceptions, with a message that says what the app was doing, to the crash log.
 */
fun interface CrashLogger {
    fun logException(throwable: Throwable, message: String?)
}
