/*
 * Writes each brand-safety keys result onto the held placed ad, replacing earlier keys, before the
 * stream maps it on.
 */
package ads2

import functions.ErrorConsumer
import flipboard.model.BrandSafetyKeys
import flipboard.service.AdManager.PlacedAd as AdHolder

internal class BrandSafetyKeysStore(private val placedAd: AdHolder) :
    ErrorConsumer<BrandSafetyKeys> {
    override fun accept(brandSafetyKeys: BrandSafetyKeys) {
        placedAd.brandSafetyKeys = brandSafetyKeys
    }
}
