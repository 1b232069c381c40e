/*
 * Adapts a placed native ad into a carousel storyboard item, using the item the ad refers to when
 * present and otherwise the ad's own item.
 */
package app.ui.packages

import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager

class NativeAdStoryboardItem constructor(adHolder: AdManager.PlacedAd) : AdPackageItem<AdManager.PlacedAd>(ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD, adHolder), CarouselItemBase {
    val item: FeedItem = adHolder.ad.item.refersTo ?: adHolder.ad.item
    val feedItem: FeedItem get() = item
    val image: Image? = adHolder.ad.item.section?.tileImage
}
