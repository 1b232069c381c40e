/*
 * Wraps an AdManager placed ad as a package item whose view type and full-bleed flag both come
 * from its ad item's isMraidFullBleed.
 */
package app.ui.packages

import flipboard.service.AdManager

/**
 * Ads created by the [AdManager].
 *
 */
class MraidAdItem(
        adHolder: AdManager.PlacedAd)
        : AdPackageItem<AdManager.PlacedAd>(itemType(adHolder), adHolder, isFullBleed(adHolder)) {

    companion object {
        fun itemType(adHolder: AdManager.PlacedAd): ViewType {
            // Full-bleed ads use the full-page MRAID type.
            return if (isFullBleed(adHolder)) ViewType.AD_MRAID_FULL_PAGE else ViewType.AD_MRAID
        }

        fun isFullBleed(adHolder: AdManager.PlacedAd): Boolean {
            return adHolder.ad.item.isMraidFullBleed
        }
    }
}
