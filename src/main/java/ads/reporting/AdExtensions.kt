package ads.reporting

import flipboard.gui.MraidAdView
import flipboard.gui.section.item.DfpAdItemView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.ConfigLoader

fun AdManager.PlacedAd.releaseAdView() {

    // Branches are checked in order, so a view matching several types takes the first branch.
    when (val view = adView) {
        is MraidAdView -> {
            view.resume()
        }
        is DfpAdItemView -> {
            view.destroyAdView()
        }
        is MraidAdItemView -> {
            ad.item?.dfpNativeCustomTemplateAd?.destroy()
            view.reloadMraid()
        }
        else -> {
            ad.item?.dfpUnifiedNativeAd?.destroy()
            ad.item?.dfpNativeCustomTemplateAd?.destroy()
        }
    }
}

/**
 * Checks whether the ad's item has an MRAID ad and a 300x250 ad size
 */
fun Ad.is300x250Mraid(): Boolean = item?.hasMraidSize(300, 250) ?: false

/**
 * Checks whether the ad's item has an MRAID ad and a 300x600 ad size
 */
fun Ad.is300x600Mraid(): Boolean = item?.hasMraidSize(300, 600) ?: false

/**
 * Checks whether the ad's item has an MRAID ad and a 360x470 ad size
 */
fun Ad.is360x470Mraid(): Boolean = item?.hasMraidSize(360, 470) ?: false

/**
 * Checks whether brand safety applies to this ad, based on the kind of ad its item refers to
 * and the config flag for that kind. "no-ad" ads and plain MRAID ads never use it.
 */
fun Ad.shouldApplyBrandSafety(): Boolean {

    // Falls back to the item itself when it refers to nothing. Without an item, brand safety never
    // applies.
    val refersTo = item?.refersTo ?: item ?: return false

    // Order matters. "no-ad" and custom template ads are decided first. A plain MRAID ad returns
    // false before any size check, so the size flags apply only through the isMraidAdx path.
    return when {
        ad_type == "no-ad" -> false
        refersTo.dfpNativeCustomTemplateAd != null -> refersTo.isBrandSafetyAd
        refersTo.isNativeAdx -> ConfigLoader.getConfig().useBrandSafetyWithNativeSystemTemplateAds
        refersTo.isMraidAd -> false
        refersTo.isMraidFullBleed -> ConfigLoader.getConfig().useBrandSafetyWithFullscreenBannerAds
        is300x250Mraid() -> ConfigLoader.getConfig().useBrandSafetyWith300x250BannerAds
        is300x600Mraid() -> ConfigLoader.getConfig().useBrandSafetyWith300x600BannerAds
        is360x470Mraid() -> ConfigLoader.getConfig().useBrandSafetyWith360x470BannerAds
        else -> false
    }
}

fun FeedItem.hasMraidSize(width: Int, height: Int): Boolean {
    // MRAID ads carry a single size, while Adx ads match if any listed size equals the requested
    // one. A missing size gives false.
    return if (isMraidAd) {
        size?.let { it.width == width && it.height == height }
                ?: false
    } else if (isMraidAdx) {
        dfp_ad_sizes?.any { it.width == width && it.height == height }
                ?: false
    } else {
        false
    }
}
