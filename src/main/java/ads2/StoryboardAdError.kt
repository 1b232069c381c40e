/*
 * Handles a failed companion FSA load for a promoted storyboard: logs a debug line only when the
 * ad logger is enabled, then passes the throwable to the emitter so the storyboard is dropped.
 */
package ads2

import android.util.Log
import functions.ErrorConsumer
import flipboard.service.AdManager
import flipboard.service.AdManager.PlacedAd as AdHolder
import flipboard.util.Logger
import io.reactivex.rxjava3.core.ObservableEmitter

internal class StoryboardAdError(private val emitter: ObservableEmitter<AdHolder>) :
    ErrorConsumer<Throwable> {
    override fun accept(throwable: Throwable) {
        val log = AdManager.log
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.main) Logger.Companion.appTag else Logger.Companion.appTag + ": " + log.name,
                "promoted storyboard FSA failed to load, dropping promoted storyboard"
            )
        }

        emitter.onError(throwable)
    }
}
