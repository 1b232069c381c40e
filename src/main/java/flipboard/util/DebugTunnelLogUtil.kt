package flipboard.util

import java.io.IOException

/**
 * The app's recent log lines, for issue reports.
 */
object DebugTunnelLogUtil {
    private const val MAX_LINES = 2000

    /**
     * Returns null when the log cannot be read.
     */
    @JvmStatic
    fun tunnelLogs(): String? = try {
        val process = ProcessBuilder("logcat", "-d", "-t", MAX_LINES.toString()).redirectErrorStream(true).start()
        process.inputStream.bufferedReader().use { it.readText() }
    } catch (e: IOException) {
        null
    }
}
