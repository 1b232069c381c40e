/*
 * Captures a sponsored custom-format ad's storyboard, sponsor details and two logo images once, at
 * construction; text assets that are missing or blank read as null.
 */
package app.ads

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

class CustomAdSponsored(ad: NativeCustomFormatAd) {
    val storyboard = ad.assetText("StoryBoard")
    /**
     * Any value but 1, including a missing asset, yields false, and the clickout flag below
     * follows the same rule.
     */
    val isSponsored = ad.assetText("Sponsored") == "1"
    val logo = ad.getImage("Logo")
    val sponsorName = ad.assetText("SponsorName")
    val lineItemId = ad.assetText("LineItemID")
    val creativeId = ad.assetText("CreativeID")
    val fsaUnitsId = ad.assetText("FSAUnitsID")
    val sponsorUrl = ad.assetText("SponsorURL")
    val logoLightMode = ad.getImage("logolightmode")
    val isSponsorUrlClickout = ad.assetText("Sponsorurlclickout") == "1"

    companion object
}
