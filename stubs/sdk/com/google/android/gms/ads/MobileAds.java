// Stand-in for the Google Mobile Ads SDK (not served here): starting the SDK and its debug menu.
// The stand-in has no debug screen of its own; opening the menu only records the ad unit asked for.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static boolean initialized;
    private static String debugMenuAdUnitId;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static void openDebugMenu(Context context, String adUnitId) {
        debugMenuAdUnitId = adUnitId;
    }
}
