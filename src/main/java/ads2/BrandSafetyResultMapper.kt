/*
 * Discards the brand-safety keys it receives and returns the held placed ad, so the stream carries
 * the holder forward.
 */
package ads2

import io.reactivex.rxjava3.functions.Function
import flipboard.model.BrandSafetyKeys
import flipboard.service.AdManager.PlacedAd as AdHolder

internal class BrandSafetyResultMapper(private val placedAd: AdHolder) :
    Function<BrandSafetyKeys, AdHolder> {
    override fun apply(brandSafetyKeys: BrandSafetyKeys): AdHolder {
        return placedAd
    }
}
