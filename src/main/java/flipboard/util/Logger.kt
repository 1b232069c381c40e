package flipboard.util

import android.util.Log

/**
 * A named log channel. Callers check [isEnabled] and write to android.util.Log under [tag]
 * (the app tag, followed by the channel name for every channel but [main]).
 */
class Logger @JvmOverloads constructor(val name: String, var isEnabled: Boolean = true) {

    val enabled: Boolean
        get() = isEnabled

    val tag: String
        get() = if (this === main) Companion.tag else Companion.tag + ": " + name

    init {
        synchronized(loggers) { loggers[name] = this }
    }

    fun name(): String = name

    @JvmName("isEnabledNow")
    fun isEnabled(): Boolean = isEnabled

    fun d(message: String) {
        if (isEnabled) Log.d(tag, message)
    }

    fun d(message: String, t: Throwable?) {
        if (isEnabled) Log.d(tag, message, t)
    }

    inline fun d(message: () -> String) {
        if (isEnabled) Log.d(tag, message())
    }

    inline fun debug(message: () -> String) {
        if (isEnabled) Log.d(tag, message())
    }

    inline fun debug(t: Throwable?, message: () -> String) {
        if (isEnabled) Log.d(tag, message(), t)
    }

    fun debug(format: String, vararg args: Any?) {
        if (isEnabled) Log.d(tag, format(format, args))
    }

    fun log(format: String, vararg args: Any?) {
        if (isEnabled) Log.d(tag, format(format, args))
    }

    inline fun info(message: () -> String) {
        if (isEnabled) Log.i(tag, message())
    }

    fun info(format: String, vararg args: Any?) {
        if (isEnabled) Log.i(tag, format(format, args))
    }

    fun i(message: String) = info("%s", message)

    fun w(format: String, vararg args: Any?) {
        if (isEnabled) Log.w(tag, format(format, args))
    }

    fun warn(format: String, vararg args: Any?) {
        if (isEnabled) Log.w(tag, format(format, args))
    }

    fun warning(format: String, vararg args: Any?) {
        if (isEnabled) Log.w(tag, format(format, args))
    }

    fun error(format: String, vararg args: Any?) {
        if (isEnabled) Log.e(tag, format(format, args))
    }

    fun error(t: Throwable) {
        if (isEnabled) Log.e(tag, t.toString(), t)
    }

    fun logThrowable(t: Throwable) {
        error(t)
    }

    enum class LogLevel { DEBUG, ERROR }

    companion object {
        private val loggers = LinkedHashMap<String, Logger>()

        /** Whether logging is switched on at all: it follows the main channel. */
        val isEnabled: Boolean
            get() = main.isEnabled

        @JvmField
        val tag = "FL"

        @JvmField
        val appTag = tag

        @JvmField
        val baseTag = tag

        @JvmField
        val main = Logger("main")

        @JvmField
        val mainLogger = main

        @JvmField
        val defaultLogger = main

        @JvmField
        val defaultLog = main

        @JvmField
        val general = main

        @JvmField
        val root = main

        @JvmField
        val verbose = Logger("verbose", false)

        val instance: Companion
            get() = this

        fun main(): Logger = main

        fun tag(): String = tag

        fun getTag(): String = tag

        fun appTag(): String = tag

        fun defaultTag(): String = tag

        @JvmStatic
        fun getInstance(): Logger = main

        fun current(): Logger = main

        @JvmStatic
        @JvmOverloads
        fun create(name: String, enabled: Boolean = true): Logger = Logger(name, enabled)

        @JvmStatic
        fun createLogger(name: String): Logger = create(name)

        fun child(name: String): Logger = create(name)

        /** The logger created under [name], or a new one. */
        @JvmStatic
        fun getLogger(name: String): Logger = synchronized(loggers) { loggers[name] } ?: create(name)

        @JvmStatic
        fun getLoggerNames(): List<String> = synchronized(loggers) { loggers.keys.sorted() }

        fun d(message: String) {
            main.d(message)
        }

        @JvmStatic
        fun log(level: LogLevel, format: String, vararg args: Any?) {
            when (level) {
                LogLevel.DEBUG -> main.debug(format, *args)
                LogLevel.ERROR -> main.error(format, *args)
            }
        }

        /** Formats like String.format; %E stands for a throwable's stack trace. */
        private fun format(format: String, args: Array<out Any?>): String {
            if (args.isEmpty()) return format
            val converted = args.map { if (it is Throwable) Log.getStackTraceString(it) else it }.toTypedArray()
            return String.format(format.replace("%E", "%s"), *converted)
        }
    }
}
