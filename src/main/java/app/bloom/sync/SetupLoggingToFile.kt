/*
 * Points the file logger, when one exists, at a logs folder under the app's files directory.
 */
package app.bloom.sync

internal class SetupLoggingToFile {
    suspend fun run() {

        LRAtsManagerHelper.fileLogger()?.setLogDirectory(
            "${LRAtsManagerHelper.context?.filesDir?.absolutePath}/logs/"
        )
    }
}
