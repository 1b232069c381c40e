/*
 * Handles a failed companion FSA load for a promoted collection: logs a debug line when the ad
 * logger is enabled, then fails the emitter, so the promoted collection is dropped rather than
 * shown without it.
 */
package ads2

import android.util.Log
import functions.ErrorConsumer
import flipboard.service.AdManager
import flipboard.service.AdManager.PlacedAd as AdHolder
import flipboard.util.Logger
import io.reactivex.rxjava3.core.ObservableEmitter

internal class CollectionAdError(private val emitter: ObservableEmitter<AdHolder>) :
    ErrorConsumer<Throwable> {
    override fun accept(throwable: Throwable) {
        val log = AdManager.log
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.main) Logger.Companion.appTag else Logger.Companion.appTag + ": " + log.name,
                "promoted collection FSA failed to load, dropping promoted collection"
            )
        }

        emitter.onError(throwable)
    }
}
