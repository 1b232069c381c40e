package app.ui.packages

import ads.NativeAd
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.AdManager

class AdInteractionHandler(
    private val activity: FlipboardActivity,
    private val adManager: AdManager
) : SectionLayout.AdEventHandler {

    private var viewabilityTracker: NativeAd? = null
    private lateinit var adView: View

    override fun onAdLoaded(ad: Ad) {
        // Uses the item the ad refers to, falling back to the ad's own item.
        val feedItem = ad.item.refersTo ?: ad.item
        AdManager.handleAdClick(activity, null, feedItem.flintAd, feedItem.sourceURL)
        AdManager.logAdClick(feedItem.clickTrackingUrls, feedItem.flintAd)
    }

    override fun onAdRendered(ad: Ad, adView: View) {
        this.adView = adView
        // A tracker is created only when verification scripts exist, the ad is not a DFP unified
        // native or "facebook" ad, and no impression is logged. Otherwise it is null.
        this.viewabilityTracker = ad.vendor_verification_scripts?.takeIf {
            ad.item.dfpUnifiedNativeAd == null && ad.sub_type != "facebook" && !ad.impressionLogged
        }?.let { vendorVerificationScripts ->
            NativeAd.create(adView, activity, vendorVerificationScripts)
        }
    }

    override fun onAdClosed(ad: Ad) {
        viewabilityTracker?.pause()
        viewabilityTracker = null
    }

    override fun onAdFailed(ad: Ad) {
        viewabilityTracker?.release()
        // adView is lateinit, so this throws if no render has happened yet.
        adManager.logImpression(ad, ad.impression_tracking_urls, AdManager.AdEventType.IMPRESSION, viewabilityTracker, adView)
    }
}
