/*
 * Responds to a tracking event by suspending on dispatchPending.
 */
package app.bloom.sync

import com.selmemex.ats.model.LREvent

internal suspend fun dispatchEventCoroutine(event: LREvent) {
    dispatchPending()
}
