/*
 * Reads a custom-format ad's text assets and its logo image once, at construction; text that is
 * missing or blank becomes null, and the logo is whatever getImage returns.
 */
package app.ads

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

class CustomAdExtended(ad: NativeCustomFormatAd) {
    val collection = ad.assetText("collection")
    val advertiserName = ad.assetText("advertisername")
    /**
     * The key is lowercase here, unlike the Logo key read by CustomAdBasic and CustomAdSponsored.
     */
    val logo = ad.getImage("logo")
    val presentedBy = ad.assetText("PresentedBy")
    val lineItemId = ad.assetText("LineItemID")
    val creativeId = ad.assetText("CreativeID")
    val filter = ad.assetText("Filter")
    val lang = ad.assetText("Lang")
    val fsaUnitId = ad.assetText("FSAUnitID")
    val profileId = ad.assetText("ProfileID")
    val isBrandSafe = ad.assetText("brand_safety") == "1"

    companion object
}
