/*
 * Gives a WebView ad the shared controller lifecycle with an AdsHelper web session; create yields
 * null when AdsHelper reports ads disabled.
 */
package ads

import android.webkit.WebView
import flipboard.ads.AdsHelper
import viewability.AdViewabilitySession

class WebAd private constructor(adWebView: WebView) : AdController() {

    override val session: AdViewabilitySession = AdsHelper.createWebSession(adWebView)

    companion object Factory {

        fun create(adWebView: WebView) = runSafeNullable {
            if (AdsHelper.isEnabled()) WebAd(
                adWebView
            ) else null
        }
    }
}
