// Stand-in for the Google Mobile Ads SDK (not served here): a loaded native ad.
package com.google.android.gms.ads.nativead;

import android.net.Uri;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;

public abstract class NativeAd {
    /** An image asset of a loaded ad. */
    public abstract static class Image {
        public abstract Uri getUri();
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract ResponseInfo getResponseInfo();

    /** The media (video or main image) of the ad, or null when it has none. */
    public abstract MediaContent getMediaContent();

    /** The advertiser's icon, or null when the ad has none. */
    public abstract Image getIcon();

    /** Releases the ad; the stand-in holds nothing that needs freeing. */
    public void destroy() {
    }

    /** Called with each native ad a load returns. */
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
