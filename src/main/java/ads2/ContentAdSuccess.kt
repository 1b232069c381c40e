/*
 * Stores the loaded FSA holder as the placed ad's companion, then emits the placed ad once and
 * completes the emitter.
 */
package ads2

import functions.ErrorConsumer
import flipboard.service.AdManager.PlacedAd as AdHolder
import io.reactivex.rxjava3.core.ObservableEmitter

internal class ContentAdSuccess(
    private val placedAd: AdHolder,
    private val emitter: ObservableEmitter<AdHolder>
) : ErrorConsumer<AdHolder> {

    override fun accept(contentHolder: AdHolder) {
        placedAd.ad.dfp_companion_ad = contentHolder
        emitter.onNext(this.placedAd)
        emitter.onComplete()
    }
}
