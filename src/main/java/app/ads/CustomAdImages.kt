/*
 * Copies a custom-format ad's two image assets and its text assets into vals once, at
 * construction; text that is blank or missing becomes null.
 */
package app.ads

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

class CustomAdImages(ad: NativeCustomFormatAd) {
    val image = ad.getImage("image")
    val headline = ad.assetText("headline")
    val body = ad.assetText("body")
    val callToAction = ad.assetText("call_to_action")
    val logo = ad.getImage("logo")
    val advertiser = ad.assetText("advertiser")
    val clickUrl = ad.assetText("click_url")
    /**
     * True only when the brand_safety text is exactly 1.
     */
    val isBrandSafe = ad.assetText("brand_safety") == "1"

    companion object
}
