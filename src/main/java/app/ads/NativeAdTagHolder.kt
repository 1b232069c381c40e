/*
 * Reads the CeltraTag text and a brand-safety flag from a native custom-format ad.
 */
package app.ads

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

class NativeAdTagHolder(ad: NativeCustomFormatAd) {
    val celtraTag: String = ad.getAssetText("CeltraTag")
    /**
     * True only when the brand_safety asset text is exactly "1"; any other value gives false.
     */
    val brandSafe: Boolean = "1" == ad.getAssetText("brand_safety")

    companion object {}
}
