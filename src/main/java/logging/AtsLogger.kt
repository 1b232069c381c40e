package logging

import android.util.Log

/**
 * The log of the ATS identity steps. Each message is tagged with the class of the object that
 * logs it (for a coroutine, its scope), under the ATS log tag.
 */
object AtsLogger {
    private val tag = LogTag("ats")

    private fun message(source: Any, message: String?): String = "[${source.javaClass.simpleName}] ${message ?: ""}"

    fun debug(source: Any, message: String?) {
        if (LogTag.isLoggable()) Log.d(tag.name(), message(source, message))
    }

    fun info(source: Any, message: String?) {
        if (LogTag.isLoggable()) Log.i(tag.name(), message(source, message))
    }

    fun warning(source: Any, message: String?) {
        if (LogTag.isLoggable()) Log.w(tag.name(), message(source, message))
    }

    fun error(source: Any, message: String?) {
        Log.e(tag.name(), message(source, message))
    }

    fun log(source: Any, message: String?) = debug(source, message)

    fun logInfo(source: Any, message: String?) = info(source, message)

    fun logError(source: Any, message: String?) = error(source, message)
}
