package app.ui.packages

import flipboard.service.AdManager

/**
 * A VAST or GAM video ad with its player view, shown by the persistent video holder.
 */
class VideoAdItem(adHolder: AdManager.PlacedAd) :
    AdPackageItem<AdManager.PlacedAd>(ViewType.AD_VAST, adHolder)
