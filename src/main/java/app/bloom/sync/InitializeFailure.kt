/*
 * Records a fixed initialization error in the helper's state. It then tells the callback that
 * initialization failed, passing an equal but separately built error report.
 */
package app.bloom.sync

import app.sync.SuccessCallback

internal class InitializeFailure(
    private val callback: SuccessCallback
) {
    suspend fun run() {
        LRAtsManagerHelper.setError(ErrorReport("Unable to initialize ats library. Unknown error occurred."))
        callback.onComplete(
            success = false,
            error = ErrorReport("Unable to initialize ats library. Unknown error occurred.")
        )
    }
}
