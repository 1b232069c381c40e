// Stand-in for the Google Mobile Ads SDK (not served here): what a native ad load returns.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
    private final boolean requestMultipleImages;
    private final boolean returnUrlsForImageAssets;
    private final boolean requestCustomMuteThisAd;
    private final VideoOptions videoOptions;

    private NativeAdOptions(Builder builder) {
        requestMultipleImages = builder.requestMultipleImages;
        returnUrlsForImageAssets = builder.returnUrlsForImageAssets;
        requestCustomMuteThisAd = builder.requestCustomMuteThisAd;
        videoOptions = builder.videoOptions;
    }

    public static final class Builder {
        private boolean requestMultipleImages;
        private boolean returnUrlsForImageAssets;
        private boolean requestCustomMuteThisAd;
        private VideoOptions videoOptions;

        public Builder setRequestMultipleImages(boolean requestMultipleImages) {
            this.requestMultipleImages = requestMultipleImages;
            return this;
        }

        public Builder setReturnUrlsForImageAssets(boolean returnUrlsForImageAssets) {
            this.returnUrlsForImageAssets = returnUrlsForImageAssets;
            return this;
        }

        public Builder setRequestCustomMuteThisAd(boolean requestCustomMuteThisAd) {
            this.requestCustomMuteThisAd = requestCustomMuteThisAd;
            return this;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
