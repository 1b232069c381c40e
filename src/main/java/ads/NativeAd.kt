/*
 * Builds an ad controller on a viewability session that AdsHelper creates for a native view,
 * flagged as video or not. Factory.create wraps construction in runSafeNullable and returns null
 * when AdsHelper reports ads disabled.
 */
package ads

import android.content.Context
import android.view.View
import flipboard.ads.AdsHelper
import flipboard.model.VendorVerification
import java.net.MalformedURLException
import viewability.AdViewabilitySession

open class NativeAd @Throws(MalformedURLException::class) constructor(
    nativeAdView: View,
    adContext: Context,
    scripts: List<VendorVerification>,
    isVideo: Boolean
) : AdController() {

    /**
     * Set during construction, before any subclass field, so subclasses may build on it.
     */
    override val session: AdViewabilitySession = AdsHelper.createNativeSession(
            nativeAdView,
            adContext,
            scripts,
            isVideo = isVideo
    )

    companion object Factory {

        fun create(
                nativeAdView: View,
                adContext: Context,
                scripts: List<VendorVerification>,
                isVideo: Boolean = false
        ) = runSafeNullable {
            // Checked before constructing, so no session is created while ads are disabled.
            if (AdsHelper.isEnabled()) {
                NativeAd(
                        nativeAdView,
                        adContext,
                        scripts,
                        isVideo
                )
            } else null
        }
    }
}
