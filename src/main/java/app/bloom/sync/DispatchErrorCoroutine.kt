/*
 * Responds to an error report by suspending on dispatchPending.
 */
package app.bloom.sync

internal suspend fun dispatchErrorCoroutine(error: ErrorReport) {
    dispatchPending()
}
