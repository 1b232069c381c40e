/*
 * Copies a custom-format ad's assets into vals once, when it is constructed, and turns text that
 * is missing or blank into null.
 */
package app.ads

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

class CustomAdBasic(ad: NativeCustomFormatAd) {
    val headline = ad.assetText("Headline")
    val body = ad.assetText("Body")
    val callToAction = ad.assetText("Calltoaction")
    val advertiser = ad.assetText("advertiser")
    val logo = ad.getImage("Logo")
    /**
     * False when the asset is missing, blank, or any text other than 1.
     */
    val isBrandSafe = ad.assetText("brand_safety") == "1"
    val clickUrl = ad.assetText("click_url")

    companion object
}
