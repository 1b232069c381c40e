package logging

import flipboard.util.Logger

/** A tag for android.util.Log; [isLoggable] tells whether logging is switched on. */
class LogTag(private val name: String) {

    fun name(): String = Logger.tag + ": " + name

    companion object {
        fun isLoggable(): Boolean = Logger.isEnabled
    }
}
