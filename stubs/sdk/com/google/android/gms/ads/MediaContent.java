// Stand-in for the Google Mobile Ads SDK (not served here): the media of a loaded native ad.
package com.google.android.gms.ads;

public interface MediaContent {
    boolean hasVideoContent();

    VideoController getVideoController();

    /** Width over height of the media, or 0 when it is not known. */
    float getAspectRatio();
}
