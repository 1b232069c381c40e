package app.ui.packages

import flipboard.service.AdManager

/**
 * An MRAID ad; a full-bleed one fills the page.
 */
class MraidAdItem(adHolder: AdManager.PlacedAd) :
    AdPackageItem<AdManager.PlacedAd>(
        if (adHolder.ad.item?.isMraidFullBleed == true) ViewType.AD_MRAID_FULL_PAGE else ViewType.AD_MRAID,
        adHolder,
        fullPage = adHolder.ad.item?.isMraidFullBleed == true,
    )
