/*
 * Reads the Hide text asset from a native custom-format ad.
 */
package app.ads

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

class NativeAdHideTag(ad: NativeCustomFormatAd) {
    val hideTag: String = ad.getAssetText("Hide")

    companion object {}
}
