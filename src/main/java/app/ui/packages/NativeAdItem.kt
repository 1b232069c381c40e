/*
 * Wraps a placed ad as a feed item of the constructed native ad view type.
 */
package app.ui.packages

import app.ui.packages.SectionFeedAdapter.Companion.ViewType
import flipboard.service.AdManager

class NativeAdItem(adHolder: AdManager.PlacedAd) :
    AdPackageItem<AdManager.PlacedAd>(ViewType.AD_CONSTRUCTED_NATIVE, adHolder)
