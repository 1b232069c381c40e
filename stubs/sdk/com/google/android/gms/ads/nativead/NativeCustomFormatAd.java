// Stand-in for the Google Mobile Ads SDK (not served here): a loaded custom-format native ad.
package com.google.android.gms.ads.nativead;

public interface NativeCustomFormatAd {
    /** The text asset of that name, or null when the ad has none. */
    CharSequence getText(String assetName);

    /** The image asset of that name, or null when the ad has none. */
    NativeAd.Image getImage(String assetName);
}
