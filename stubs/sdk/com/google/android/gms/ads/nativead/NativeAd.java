// Stand-in for the Google Mobile Ads SDK (not served here): a loaded native ad.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}
