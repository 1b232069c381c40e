// Stand-in for the Google Mobile Ads SDK (not served here): loads ads of an ad unit. A load
// completes on the main thread: a loader built for native ads gets a native ad made from the
// request (its headline is the ad unit, its body the content URL the request names); a loader built
// for custom formats gets a custom-format ad when the request's key-values name one of its formats under
// "format" (as a line item targeting that key would), whose text assets are the request's key-values; a
// loader built for Ad Manager banners gets a banner view of the first size it asked for (before a native ad
// when the request's "format" is "banner"); a loader asked for nothing it can return reports no fill to its
// listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdLoader {
    private static final int ERROR_CODE_NO_FILL = 3;

    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final OnAdManagerAdViewLoadedListener adViewListener;
    private final AdSize[] adViewSizes;
    private final AdListener adListener;
    private final Map<String, NativeCustomFormatAd.OnCustomFormatAdLoadedListener> customFormatListeners;

    private AdLoader(Builder builder) {
        context = builder.context;
        adUnitId = builder.adUnitId;
        adViewListener = builder.adViewListener;
        adViewSizes = builder.adViewSizes;
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
        customFormatListeners = builder.customFormatListeners;
    }

    public void loadAd(AdManagerAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<String> format = request.getCustomTargeting().get("format");
            if (format != null && customFormatListeners.containsKey(format.get(0))) {
                customFormatListeners.get(format.get(0)).onCustomFormatAdLoaded(new LoadedCustomFormatAd(format.get(0), request.getCustomTargeting()));
            } else if (nativeAdListener != null && !(format != null && "banner".equals(format.get(0)) && adViewListener != null)) {
                nativeAdListener.onNativeAdLoaded(new LoadedNativeAd(adUnitId, request.getContentUrl()));
            } else if (adViewListener != null && adViewSizes.length > 0) {
                AdManagerAdView adView = new AdManagerAdView(context);
                adView.setAdSizes(adViewSizes);
                adViewListener.onAdManagerAdViewLoaded(adView);
            } else if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private OnAdManagerAdViewLoadedListener adViewListener;
        private AdSize[] adViewSizes = new AdSize[0];
        private AdListener adListener;
        private final Map<String, NativeCustomFormatAd.OnCustomFormatAdLoadedListener> customFormatListeners = new LinkedHashMap<>();

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... adSizes) {
            adViewListener = listener;
            adViewSizes = adSizes;
            return this;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder forCustomFormatAd(String customFormatId, NativeCustomFormatAd.OnCustomFormatAdLoadedListener listener,
                NativeCustomFormatAd.OnCustomClickListener clickListener) {
            customFormatListeners.put(customFormatId, listener);
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    private static final class LoadedNativeAd extends NativeAd {
        private final String headline;
        private final String body;

        LoadedNativeAd(String headline, String body) {
            this.headline = headline;
            this.body = body;
        }

        @Override
        public String getHeadline() {
            return headline;
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public String getCallToAction() {
            return null;
        }

        @Override
        public String getAdvertiser() {
            return null;
        }

        @Override
        public ResponseInfo getResponseInfo() {
            // Served by Ad Manager itself, not through a mediated network.
            return new ResponseInfo(null);
        }

        @Override
        public MediaContent getMediaContent() {
            return null;
        }

        @Override
        public NativeAd.Image getIcon() {
            return null;
        }
    }

    private static final class LoadedCustomFormatAd implements NativeCustomFormatAd {
        private final String formatId;
        private final Map<String, List<String>> assets;

        LoadedCustomFormatAd(String formatId, Map<String, List<String>> assets) {
            this.formatId = formatId;
            this.assets = assets;
        }

        @Override
        public CharSequence getText(String assetName) {
            List<String> values = assets.get(assetName);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        @Override
        public NativeAd.Image getImage(String assetName) {
            return null;
        }

        @Override
        public String getCustomFormatId() {
            return formatId;
        }

        @Override
        public List<String> getAvailableAssetNames() {
            return new ArrayList<>(assets.keySet());
        }

        @Override
        public void recordImpression() {
        }

        @Override
        public void performClick(String assetName) {
        }

        @Override
        public void destroy() {
        }

        @Override
        public MediaContent getMediaContent() {
            return null;
        }

        @Override
        public DisplayOpenMeasurement getDisplayOpenMeasurement() {
            return null;
        }
    }
}
