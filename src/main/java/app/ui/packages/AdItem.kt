/*
 * Wraps a placed ad as a package item shown with the constructed native DFP ad view type.
 */
package app.ui.packages

import flipboard.service.AdManager

class AdItem(adHolder: AdManager.PlacedAd) :
    AdPackageItem<AdManager.PlacedAd>(
        viewType = SectionFeedAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE_DFP,
        adHolder = adHolder)
