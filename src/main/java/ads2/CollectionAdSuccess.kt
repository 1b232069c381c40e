/*
 * Attaches the loaded FSA holder to the placed ad as its companion ad, then emits the placed ad
 * once and completes the emitter.
 */
package ads2

import functions.ErrorConsumer
import flipboard.service.AdManager.PlacedAd as AdHolder
import io.reactivex.rxjava3.core.ObservableEmitter

internal class CollectionAdSuccess(
    private val placedAd: AdHolder,
    private val emitter: ObservableEmitter<AdHolder>
) : ErrorConsumer<AdHolder> {

    override fun accept(collectionHolder: AdHolder) {
        placedAd.ad.dfp_companion_ad = collectionHolder
        emitter.onNext(this.placedAd)
        emitter.onComplete()
    }
}
