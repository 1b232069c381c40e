// Stand-in for the Google Mobile Ads SDK (not served here): hears a loaded Ad Manager banner.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.admanager.AdManagerAdView;

public interface OnAdManagerAdViewLoadedListener {
    void onAdManagerAdViewLoaded(AdManagerAdView adView);
}
