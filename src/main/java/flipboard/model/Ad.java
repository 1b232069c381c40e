package flipboard.model;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import flipboard.service.AdManager;

/**
 * An ad the ad server (Flint) answers with: what to show (an item, or image assets with hot spots
 * and buttons), where to place it, and the URLs that count its impressions, clicks and metrics.
 * The JSON keys are the field names; the transient fields are set by the app.
 */
public class Ad {

    public static final String TYPE_NO_AD = "no-ad";
    public static final String TYPE_NATIVE = "native";
    public static final String SUB_TYPE_DFP_VIDEO = "dfp_video";

    /** A tappable area of an asset, in the asset's own pixels. */
    public static class HotSpot {
        public int x;
        public int y;
        public int width;
        public int height;
        public String click_url;
        public List<String> click_tracking_urls;
        public boolean video_supported;
    }

    /** An image of the ad for one size of page, with its hot spots. */
    public static class Asset {
        public String url;
        public int width;
        public int height;
        public boolean allowLetterbox;
        public List<HotSpot> hot_spots;
        /** Set when the asset is drawn locally rather than loaded from its URL. */
        public transient Drawable drawable;

        /** The scale that fits the asset into the view: whole when letterboxed, cropped otherwise. */
        public float getScaleFactor(int viewWidth, int viewHeight) {
            if (width <= 0 || height <= 0) {
                return 1f;
            }
            float scaleX = (float) viewWidth / width;
            float scaleY = (float) viewHeight / height;
            return allowLetterbox ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        }

        /** The hot spot's rectangle on screen, for the asset scaled and centered in the view. */
        public RectF getHotspotScreenRectF(HotSpot hotSpot, float scaleFactor, int viewWidth, int viewHeight) {
            float left = (viewWidth - width * scaleFactor) / 2 + hotSpot.x * scaleFactor;
            float top = (viewHeight - height * scaleFactor) / 2 + hotSpot.y * scaleFactor;
            return new RectF(left, top, left + hotSpot.width * scaleFactor, top + hotSpot.height * scaleFactor);
        }
    }

    /** What a video ad plays: its URL and the metrics it reports. */
    public static class VideoInfo {
        public String url;
        public AdMetricValues metric_values;
    }

    /**
     * An ad shown with this one: index -1 after its page and -2 before it, both outside the
     * carousel; 0 or more before that entry of a storyboard carousel, -3 at its end.
     */
    public static class CompanionAds {
        public int index;
        public Ad companion_ad;

        public boolean isOutsideCarousel() {
            return index == -1 || index == -2;
        }
    }

    /** The buttons an image ad shows over its asset. */
    public static class ButtonInfo {
    }

    public int ad_id;
    public String query_id;
    public String ad_type;
    public String sub_type;
    public int position;
    public int min_pages_before_shown;
    public int min_items_before_shown;
    public String impression_value;
    public List<String> impression_tracking_urls;
    public String click_value;
    public List<String> click_tracking_urls;
    public List<VendorVerification> vendor_verification_scripts;
    public boolean targeted;
    public AdMetricValues metric_values;
    public FeedItem item;
    public VideoInfo video_info;
    public List<CompanionAds> companion_ads;
    public List<Asset> assets;
    @SerializedName("buttons")
    public ButtonInfo buttonInfo;
    public boolean deeplink_clicks;
    public boolean opensdk_preembedded;
    public String flcpm;
    public String flint_ad_id;
    public String flint_bidder;
    public String brandsafety;
    public String lineItemId;
    public String creativeId;
    public String orderId;
    public String franchiseId;
    public String franchiseType;
    /** Seconds the ad stays valid after it was received; 0 keeps it for good. */
    public long expiry;

    public transient AdManager.PlacedAd dfp_companion_ad;
    public transient int page;
    public transient long time;
    public transient long loadingTime;
    public transient int adDrift;
    public transient int placementIndex;
    public transient String sectionId;
    /** The mediation adapter that filled the ad, for ad reports. */
    public transient String mediationAdapterClassName;
    public transient boolean impressionLogged;
    public transient boolean gamOmStarted;
    public transient String impressionReason;

    public String getQueryId() {
        return query_id;
    }

    public String getImpressionValue() {
        return impression_value;
    }

    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    public ButtonInfo getButtonInfo() {
        return buttonInfo;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getLoadingTime() {
        return loadingTime;
    }

    public void setLoadingTime(long loadingTime) {
        this.loadingTime = loadingTime;
    }

    public boolean isNoAd() {
        return TYPE_NO_AD.equals(ad_type);
    }

    public boolean isNative() {
        return TYPE_NATIVE.equals(ad_type);
    }

    public boolean isVast() {
        return item != null && item.vast != null;
    }

    public boolean isDfpVideoAd() {
        return SUB_TYPE_DFP_VIDEO.equals(sub_type);
    }

    /** A no-ad, or an ad with something to show. */
    public boolean isValid() {
        return isNoAd() || item != null || (assets != null && !assets.isEmpty());
    }

    public boolean isExpired(long now) {
        return expiry > 0 && now - time > expiry * 1000;
    }

    /**
     * The asset that best fills a page of the given size: the smallest one that covers it, else
     * the largest. With allowLetterbox, an asset that covers either side will do.
     */
    public Asset getBestAssetToDisplay(int width, int height, boolean allowLetterbox) {
        if (assets == null) {
            return null;
        }
        Asset best = null;
        Asset largest = null;
        for (Asset asset : assets) {
            int area = asset.width * asset.height;
            boolean covers = allowLetterbox
                    ? asset.width >= width || asset.height >= height
                    : asset.width >= width && asset.height >= height;
            if (covers && (best == null || area < best.width * best.height)) {
                best = asset;
            }
            if (largest == null || area > largest.width * largest.height) {
                largest = asset;
            }
        }
        return best != null ? best : largest;
    }
}
