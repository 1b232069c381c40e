package app.ui.packages

import flipboard.service.AdManager

/**
 * Ads created by the [AdManager].
 *
 */
class AdViewHolder(
        adHolder: AdManager.PlacedAd)
        : AdPackageItem<AdManager.PlacedAd>(itemType(adHolder), adHolder, isFullBleed(adHolder)) {

    companion object {
        /**
         * Full-bleed MRAID ads get their own item type, AD_MRAID_FULL_PAGE.
         */
        fun itemType(adHolder: AdManager.PlacedAd): PackageAdapter.Item.Type {
            return if (isFullBleed(adHolder)) PackageAdapter.Item.Type.AD_MRAID_FULL_PAGE else PackageAdapter.Item.Type.AD_MRAID
        }

        /**
         * Both the item type and the constructor's full-bleed flag come from this value, so they
         * always agree.
         */
        fun isFullBleed(adHolder: AdManager.PlacedAd): Boolean {
            return adHolder.ad.item.isMraidFullBleed
        }
    }
}
