// Stand-in for the Google Mobile Ads SDK (not served here): a loaded custom-format native ad.
package com.google.android.gms.ads.nativead;

import android.view.View;

import com.google.android.gms.ads.MediaContent;

import java.util.List;

public interface NativeCustomFormatAd {
    /** The text asset of that name, or null when the ad has none. */
    CharSequence getText(String assetName);

    /** The image asset of that name, or null when the ad has none. */
    NativeAd.Image getImage(String assetName);

    /** The id of the custom format the ad was served in. */
    String getCustomFormatId();

    /** The names of the assets the ad holds. */
    List<String> getAvailableAssetNames();

    /** Reports that the ad was shown. */
    void recordImpression();

    /** Reports a click on the asset of that name. */
    void performClick(String assetName);

    /** Releases the ad; it is not shown again. */
    void destroy();

    /** The media (video or main image) of the ad, or null when it has none. */
    MediaContent getMediaContent();

    /** The Open Measurement session of the ad, or null when it has none. */
    DisplayOpenMeasurement getDisplayOpenMeasurement();

    /** Open Measurement for a display ad: measures the view it is given once started. */
    interface DisplayOpenMeasurement {
        void setView(View view);

        boolean start();
    }

    /** Called with a custom-format ad once it has loaded. */
    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    /** Called when an asset of a custom-format ad is clicked. */
    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }
}
