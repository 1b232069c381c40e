/*
 * Shows one placed ad as a tile. After each layout change it picks an asset for the view's size,
 * loads that asset into the media view or into an image view created on demand, and maps the
 * asset's hot spots to rectangles on screen. Taps inside those rectangles open the ad's video or
 * follow its click. bindAd must run before bind, because bind reads adData. Impression tracking
 * counts cache emissions of the current ad until onViewed, which logs the count with the viewed
 * metric.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import ads.NativeAd;

import ads2.ArticleOpener;
import ads2.VisibilityTracker;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;
import io.reactivex.rxjava3.disposables.Disposable;
import androidx.palette.graphics.Palette;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import holders.FlipViewHolders;

import activation.ActivationListener;

import observers.EmptyConsumer;

public class AdItemView extends FrameLayout implements FeedItemView, ActivationListener, VisibilityTracker.VisibilityListener {
    private FeedItem feedItem;
    private Section section;
    FLMediaView mediaView;
    private ImageView imageView;
    private AdButtonGroup buttonGroup;
    private boolean pressed;
    private List<String> clickTrackingUrls;
    /**
     * Keys are hot spot rectangles in view pixels. The map is rebuilt only when a different asset
     * object is selected, and it is null when there is no asset or the asset has no hot spots.
     */
    private Map<RectF, Ad.HotSpot> hotSpots;
    private Ad.Asset asset;
    private Ad ad;
    private Ad.VideoInfo videoInfo;
    private AdManager.PlacedAd adData;
    /**
     * Counts emissions of the current ad since the last startImpressionTracking call. A count of
     * zero is logged as null, not 0.
     */
    private AtomicInteger impressionCount = new AtomicInteger(0);
    private final VisibilityTracker viewabilityTracker = new VisibilityTracker(this);
    private Disposable pendingSubscription;
    /**
     * Stays null unless the ad carries vendor verification scripts.
     */
    private NativeAd verificationSession = null;

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        setWillNotDraw(false);
    }

    /**
     * Returns the first entry whose rectangle contains the touch point, so where rectangles
     * overlap, the map's iteration order decides which hot spot wins. Returns null when there are
     * no hot spots or none is hit.
     */
    private Ad.HotSpot findHotSpot(MotionEvent ev) {
        if (hotSpots != null) {
            for (Map.Entry<RectF, Ad.HotSpot> entry : hotSpots.entrySet()) {
                if (entry.getKey().contains(ev.getX(), ev.getY())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public boolean setTopOffset(int offset) {
        return false;
    }

    @Override
    public boolean onFocusChanged(boolean focused) {
        // The visibility tracker follows focus, and the method returns true only while the view is
        // focused.
        viewabilityTracker.setVisible(focused);
        return focused;
    }

    @Override
    public void onViewed(long viewedTimestamp) {
        AdMetricValues metricValues = ad.getMetricValues();
        if (metricValues != null && metricValues.getViewed() != null) {
            int impressions = impressionCount.get();
            // For example, three matching emissions log 3 with the timestamp, while none at all
            // logs null.
            AdManager.logAdMetricWithValues(metricValues.getViewed(), viewedTimestamp, null, impressions == 0 ? null : impressions, false);
        }

        // The session that saw the view is paused and released, and a new one is created for the
        // next viewing when the ad has vendor scripts.
        if (verificationSession != null) {
            verificationSession.pause();
            verificationSession.release();
            initVerificationScripts();
        }

        // Disposing stops the count once the view is recorded. startImpressionTracking subscribes
        // again for the next run.
        if (pendingSubscription != null) {
            pendingSubscription.dispose();
            pendingSubscription = null;
        }
    }


    void loadAdContent() {
        final int width = getWidth();
        final int height = getHeight();
        // Before the first layout the size is zero, so nothing is selected. onLayout posts this
        // method again whenever the bounds change.
        if (width <= 0 || height <= 0) {
            return;
        }

        // selectAsset picks an asset for this size, and the result is read back from adData.asset.
        adData.selectAsset(width, height);

        // Make sure the asset is up-to-date.
        Ad.Asset asset = adData.asset;
        // This is an identity check, so the hot spot rectangles are rescaled only when a new asset
        // object is chosen, not on every resize.
        if (this.asset != asset) {
            this.asset = asset;
            this.ad = adData.ad;
            if (this.asset != null && this.asset.hot_spots != null) {
                // The scale factor turns the asset's hot spot coordinates into rectangles sized to
                // this view's width and height.
                float scaleFactor = this.asset.getScaleFactor(width, height);
                this.hotSpots = new ArrayMap<>(this.asset.hot_spots.size());
                for (Ad.HotSpot hotSpot : this.asset.hot_spots) {
                    RectF rect = this.asset.getHotspotScreenRectF(hotSpot, scaleFactor, width, height);
                    this.hotSpots.put(rect, hotSpot);
                }
            } else {
                this.hotSpots = null;
            }
        }

        if (this.asset != null) {
            if (this.asset.url != null) {
                ImageLoader.create(getContext())
                    .load(this.asset.url)
                    .into(mediaView);
            } else {
                if (this.asset.drawable != null) {
                    // Create and add this ImageView on-demand
                    if (imageView == null) {
                        // The scale type is fixed when the view is created, from the asset in use
                        // at that moment. Later assets reuse the same view and keep that scale
                        // type.
                        imageView = new ImageView(getContext());
                        if (asset.allowLetterbox) {
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        } else {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        // addView places the new image above earlier children, so the buttons are
                        // brought back on top.
                        buttonGroup.bringToFront();
                    }
                    //set our image
                    imageView.setImageDrawable(this.asset.drawable);

                    // If the drawable is a BitmapDrawable, use a color taken
                    // from its bitmap as the background.
                    Drawable d = this.asset.drawable;
                    if (d instanceof BitmapDrawable) {
                        int defaultColor = ContextCompat.getColor(getContext(), R.color.gray_dark);
                        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                        // If the palette finds no dominant color, the gray_dark resource color is
                        // used instead.
                        int color = Palette.from(bitmap).generate().getDominantColor(defaultColor);
                        imageView.setBackgroundColor(color);
                    }
                }
            }
        }
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bind(Section parentSection, Section section, FeedItem item) {
        this.feedItem = item;
        this.section = section;
        // This dereferences adData, so bindAd must already have run. Each bind creates a new
        // verification session when the ad has scripts.
        initVerificationScripts();

        // set the tag as the feeditem so it can be read back from the view
        setTag(item);
    }

    /**
     * Stores the placed ad and sets up the buttons. The ad field itself is set later, by
     * loadAdContent or setVideoInfo.
     */
    public void bindAd(Section section, AdManager.PlacedAd adData) {
        this.adData = adData;

        Ad currentAd = adData.ad;
        this.clickTrackingUrls = currentAd.click_tracking_urls;
        Ad.ButtonInfo buttonInfo = currentAd.getButtonInfo();
        if (buttonInfo != null) {
            // The button group gets the ad-level click tracking URLs for its own taps.
            buttonGroup.bind(section, buttonInfo, clickTrackingUrls);
            buttonGroup.setVideoInfo(adData.ad);
            buttonGroup.setVisibility(VISIBLE);
        } else {
            buttonGroup.setVisibility(GONE);
        }
    }

    public void initVerificationScripts() {
        // Start a verification session for this view when the ad carries vendor scripts.
        if (adData.ad.vendor_verification_scripts != null) {
            this.verificationSession = NativeAd.Factory.create(getView(), getContext(), adData.ad.vendor_verification_scripts, false);
        }
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public void startImpressionTracking() {
        if (verificationSession != null) {
            verificationSession.start();
        }

        // The count restarts with each tracking run, so a new viewing never includes emissions
        // from an earlier one.
        impressionCount.set(0);

        // Count each emission of this view's ad while tracking runs.
        if (pendingSubscription != null) {
            // Any earlier subscription is disposed first, so two subscriptions never count the
            // same emission.
            pendingSubscription.dispose();
        }
        pendingSubscription = AdManager.adCache.events().subscribeWith(new EmptyConsumer<Ad>() {
            @Override
            public void onNext(Ad emittedAd) {
                // Only emissions that are the very same object as the current ad are counted.
                if (emittedAd == ad) {
                    impressionCount.incrementAndGet();
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The context must be an Activity, or this cast throws. Registering enables the context
        // menu on long press.
        Activity activity = (Activity) getContext();
        activity.registerForContextMenu(this);

        mediaView = (FLMediaView) findViewById(R.id.image);
        buttonGroup = (AdButtonGroup) findViewById(R.id.ad_buttons);
        mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.tile_border_default, null));
        // Setting up the media view is handed to the manager's main-thread runner instead of being
        // done inline.
        FlipboardManager.getInstance2().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                FlipViewHolders.setupView(mediaView, true);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Posting runs loadAdContent after the layout pass, when getWidth and getHeight return
            // the new bounds.
            post(new Runnable() {
                @Override
                public void run() {
                    loadAdContent();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                pressed = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A tap counts only when ACTION_DOWN was seen first, and it is ignored while the
                // manager reports a touch as active.
                if (pressed && !FlipboardManager.getInstance2().isTouchActive()) {
                    Ad.HotSpot hotSpot = findHotSpot(event);
                    if (hotSpot != null) {
                        List<String> hotTrackUrls = hotSpot.click_tracking_urls;
                        // A hot spot without its own tracking URLs falls back to the ad's click
                        // tracking URLs.
                        if (hotTrackUrls == null) {
                            hotTrackUrls = clickTrackingUrls;
                        }
                        // The video path needs videoInfo from setVideoInfo. The tap is marked
                        // handled and the metric is logged even when the video URL is null and
                        // nothing opens.
                        if (hotSpot.video_supported && videoInfo != null) {
                            AdMetricValues metrics = ad.metric_values;
                            if (metrics != null) {
                                AdManager.logSimpleAdMetric(metrics.getTap_to_expand(), ad, true, false);
                            }
                            if (videoInfo.url != null) {
                                ArticleOpener.openVideo(getContext(), videoInfo, this.section);
                            }
                            handled = true;
                        } else if (hotSpot.click_url != null) {
                            // The context must be a FlipboardActivity here, or this cast throws.
                            FlipboardActivity context = (FlipboardActivity) getContext();
                            AdManager.handleAdClick(context, this.section, ad, hotSpot.click_url);
                            AdManager.logAdClick(hotTrackUrls, ad);
                            handled = true;
                        }
                    }
                }

                pressed = false;
                break;
            }
            // A cancelled gesture clears the pressed flag so that a later ACTION_UP without a new
            // ACTION_DOWN is not taken as a tap.
            case MotionEvent.ACTION_CANCEL: {
                if (pressed) {
                    pressed = false;
                }
            }
        }
        // Events that no hot spot handled go on to FrameLayout's own touch handling.
        return handled || super.onTouchEvent(event);
    }

    /**
     * This replaces the ad object as well, which onViewed, the emission count and the tap metrics
     * all read.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }
}
