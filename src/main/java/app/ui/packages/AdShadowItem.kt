/*
 * Wraps a placed ad as a feed item of the ad shadow view type.
 */
package app.ui.packages

import app.ui.packages.SectionFeedAdapter.Companion.ViewType
import flipboard.service.AdManager

class AdShadowItem(adHolder: AdManager.PlacedAd) :
    AdPackageItem<AdManager.PlacedAd>(ViewType.AD_SHADOW, adHolder)
