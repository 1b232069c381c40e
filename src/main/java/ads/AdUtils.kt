package ads

import ads.reporting.releaseAdView
import ads.reporting.shouldApplyBrandSafety
import flipboard.model.Ad
import flipboard.service.AdManager

/**
 * Helpers for the ads placed in a section's pages.
 */
object AdUtils {
    @JvmStatic
    fun isBrandSafetyAd(ad: Ad): Boolean = ad.shouldApplyBrandSafety()

    /** Frees the view an ad was drawn in, once its page is gone. */
    @JvmStatic
    fun releaseAd(adHolder: AdManager.PlacedAd) = adHolder.releaseAdView()
}
