// Stand-in for the Google Mobile Ads SDK (not served here): the media of a loaded native ad.
package com.google.android.gms.ads;

public interface MediaContent {
}
