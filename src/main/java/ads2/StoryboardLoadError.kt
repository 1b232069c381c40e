/*
 * Forwards any failure unchanged to the emitter as its error, without logging, ending the
 * storyboard ad stream.
 */
package ads2

import functions.ErrorConsumer
import flipboard.service.AdManager.PlacedAd as AdHolder
import io.reactivex.rxjava3.core.ObservableEmitter

internal class StoryboardLoadError(private val emitter: ObservableEmitter<AdHolder>) :
    ErrorConsumer<Throwable> {
    override fun accept(throwable: Throwable) {
        emitter.onError(throwable)
    }
}
