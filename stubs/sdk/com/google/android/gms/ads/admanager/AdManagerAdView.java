// Stand-in for the Google Mobile Ads SDK (not served here): the view that shows an Ad Manager
// banner ad of one of the sizes it was asked for.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdSize;

public class AdManagerAdView extends FrameLayout {
    @Nullable private AdSize adSize;
    private AdSize[] adSizes = new AdSize[0];
    private boolean paused;
    private boolean destroyed;

    public AdManagerAdView(Context context) {
        super(context);
    }

    @Nullable
    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
        adSize = adSizes.length > 0 ? adSizes[0] : null;
    }

    public AdSize[] getAdSizes() {
        return adSizes;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
