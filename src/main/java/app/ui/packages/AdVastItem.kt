/*
 * Wraps a placed ad as an AD_VAST package item.
 */
package app.ui.packages

import flipboard.service.AdManager.PlacedAd

class AdVastItem(adHolder: PlacedAd) : AdPackageItem<PlacedAd>(
    SectionFeedAdapter.Companion.ViewType.AD_VAST,
    adHolder
)
