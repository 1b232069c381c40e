/*
 * Reports whether an operation succeeded, with an optional ErrorReport.
 */
package app.sync

import app.bloom.sync.ErrorReport

interface SuccessCallback {
    fun onComplete(success: Boolean, error: ErrorReport?)
}
