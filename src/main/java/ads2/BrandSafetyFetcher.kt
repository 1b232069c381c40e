/*
 * Adds brand-safety data to a placed ad: when the ad has a brand-safety value, the fetched keys
 * are stored on the held holder and each result is mapped back to that holder.
 */
package ads2

import io.reactivex.rxjava3.functions.Function
import flipboard.model.Ad
import flipboard.service.ApiClients
import flipboard.service.AdManager.PlacedAd as AdHolder
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource

internal class BrandSafetyFetcher(
    private val ad: Ad,
    private val placedAd: AdHolder
) :
    Function<AdHolder, ObservableSource<out AdHolder>> {
    override fun apply(placedAd: AdHolder): ObservableSource<out AdHolder> {
        val brandsafety = ad.brandsafety
        // Null or blank skips the network call and emits the argument holder unchanged.
        return if (brandsafety.isNullOrBlank()) {
            Observable.just(placedAd)
        } else ApiClients.fetchBrandSafetyKeys(brandsafety)
            .doOnNext(
                BrandSafetyKeysStore(
                    this.placedAd
                )
            )
            .map<AdHolder>(
                BrandSafetyResultMapper(
                    this.placedAd
                )
            )
    }
}
