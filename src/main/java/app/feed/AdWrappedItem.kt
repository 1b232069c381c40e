package app.feed

import flipboard.model.Ad

/**
 * A sourced item that an ad promotes. Tapping it logs the ad click on [clickUrls]; a deep-link ad
 * opens [deeplinkUrl] instead of the item.
 */
class AdWrappedItem<T>(
    wrapped: SourcedFeedItem<T>,
    flintAd: Ad,
    clickValue: String?,
    clickTrackingUrls: List<String>,
) : ValidItem<T>(wrapped.type, wrapped.core) {

    val wrappedItem: ValidItem<T> = wrapped

    val promotion: Any = flintAd

    val clickUrls: List<String> = clickTrackingUrls

    val deeplinkUrl: String? = clickValue
}
