package app.ui.packages

import flipboard.service.AdManager

/**
 * Holds the slot of an ad that is not shown (a "no-ad" or an unsupported one), so the ad counts
 * stay in step. It draws nothing and takes no dividers.
 */
class NoAdItem(adHolder: AdManager.PlacedAd) :
    AdPackageItem<AdManager.PlacedAd>(ViewType.AD_NO_AD, adHolder, allowShowTopDivider = false, allowShowBottomDivider = false)
