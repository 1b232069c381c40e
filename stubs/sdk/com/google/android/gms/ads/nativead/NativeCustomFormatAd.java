// Stand-in for the Google Mobile Ads SDK (not served here): a loaded custom-format native ad.
package com.google.android.gms.ads.nativead;

public interface NativeCustomFormatAd {
}
