// Stand-in for the Open Measurement SDK's ad events (IAB OM SDK, which no registry serves; the app names it
// viewability.AdViewabilityTracker): reports an ad's load and impression to its session.
package viewability;

import video.VideoAdConfig;

public final class AdViewabilityTracker {
    private final AdViewabilitySession session;

    private AdViewabilityTracker(AdViewabilitySession session) {
        this.session = session;
    }

    public static AdViewabilityTracker create(AdViewabilitySession session) {
        session.start();
        return new AdViewabilityTracker(session);
    }

    public void onLoaded() {
        session.record("loaded");
    }

    public void onVideoLoaded(VideoAdConfig config) {
        session.record("loaded " + config);
    }

    /** The impression. */
    public void onStarted() {
        session.record("impression");
    }
}
