// Stand-in for the Open Measurement SDK's ad session (IAB OM SDK, which no registry serves; the app names
// it viewability.AdViewabilitySession). A session is made for one ad view, started, and then finished;
// it records the events the app reports to it in order and measures nothing.
package viewability;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdViewabilitySession {
    private static final String TAG = "AdViewabilitySession";
    private static boolean active;

    private final View adView;
    private final String sdkScript;
    private final List<URL> verificationScripts;
    private final boolean video;
    private final List<String> events = new ArrayList<>();
    private boolean started;
    private boolean finished;

    private AdViewabilitySession(View adView, String sdkScript, List<URL> verificationScripts, boolean video) {
        this.adView = adView;
        this.sdkScript = sdkScript;
        this.verificationScripts = verificationScripts;
        this.video = video;
    }

    /** Activates the SDK for the process; later calls do nothing. Returns whether it is active. */
    public static synchronized boolean activate(Context context) {
        if (context != null) {
            active = true;
        }
        return active;
    }

    /** A session for an ad the app draws itself, with the SDK script and the vendors' verification scripts. */
    public static AdViewabilitySession createNativeSession(View adView, String sdkScript, List<URL> verificationScripts, boolean video) {
        return new AdViewabilitySession(adView, sdkScript, new ArrayList<>(verificationScripts), video);
    }

    /** A session for an ad drawn by a web view that holds the SDK script itself. */
    public static AdViewabilitySession createWebSession(View adWebView) {
        return new AdViewabilitySession(adWebView, null, Collections.<URL>emptyList(), false);
    }

    public synchronized void start() {
        if (!started && !finished) {
            started = true;
            record(video ? "start video" : "start display");
        }
    }

    public synchronized void pause() {
        record("pause");
    }

    /** Finishes the session; events reported after this are dropped. */
    public synchronized void release() {
        if (!finished) {
            record("finish");
            finished = true;
        }
    }

    /** Adds an event to the session's record; ignored once the session is finished. */
    public synchronized void record(String event) {
        if (finished) {
            return;
        }
        events.add(event);
        Log.d(TAG, event + " (" + (adView != null ? adView.getClass().getSimpleName() : "no view") + ")");
    }
}
