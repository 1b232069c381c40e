// Stand-in for the Google Mobile Ads SDK (not served here): how a loaded ad was served.
package com.google.android.gms.ads;

public final class ResponseInfo {
    private final String mediationAdapterClassName;

    public ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    /** The adapter class of the ad network that served the ad, or null when none did. */
    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
