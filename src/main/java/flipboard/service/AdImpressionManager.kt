package flipboard.service

import ads.NativeAd2
import android.view.View
import flipboard.model.Ad

/**
 * Reports the events of placed ads to the ad server: the ad's tracking URLs are hit and the event
 * is logged with the ad's impression value. An impression also starts the ad's viewability
 * session when it has one.
 */
class AdImpressionManager {

    fun logImpression(ad: Ad, trackingUrls: List<String>?, event: AdManager.AdEventType, viewabilityTracker: NativeAd2?, adView: View?) {
        if (event == AdManager.AdEventType.IMPRESSION) {
            viewabilityTracker?.start()
        }
        AdManager.logAdImpression(ad.getImpressionValue(), event, trackingUrls, ad, adView)
    }
}
