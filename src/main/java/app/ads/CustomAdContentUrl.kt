/*
 * Copies a custom-format ad's text assets into vals once, at construction, so later reads don't
 * touch the ad; missing or blank assets become null.
 */
package app.ads

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

class CustomAdContentUrl(ad: NativeCustomFormatAd) {
    val contentUrl = ad.assetText("ContentURL")
    val advertiserName = ad.assetText("advertisername")
    val lineItemId = ad.assetText("LineItemID")
    val creativeId = ad.assetText("CreativeID")
    val filter = ad.assetText("Filter")
    val lang = ad.assetText("Lang")
    val fsaUnitId = ad.assetText("FSAUnitID")
    val profileId = ad.assetText("ProfileID")
    /**
     * Index is kept as text and is not parsed as a number.
     */
    val index = ad.assetText("Index")
    val isBrandSafe = ad.assetText("brand_safety") == "1"

    companion object
}
