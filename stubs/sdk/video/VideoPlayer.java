// Stand-in for the Open Measurement SDK's media events (IAB OM SDK, which no registry serves; the app names
// it video.VideoPlayer): reports a video ad's playback to its session.
package video;

import viewability.AdViewabilitySession;

public final class VideoPlayer {
    private final AdViewabilitySession session;

    private VideoPlayer(AdViewabilitySession session) {
        this.session = session;
    }

    public static VideoPlayer create(AdViewabilitySession session) {
        return new VideoPlayer(session);
    }

    public void play() {
        session.record("play");
    }

    public void resume() {
        session.record("resume");
    }

    public void skip() {
        session.record("skip");
    }

    public void mute() {
        session.record("mute");
    }

    public void setViewState(ViewState state) {
        session.record("viewState " + state);
    }

    public void close() {
        session.record("close");
    }

    public void setVideoState(float duration, float volume) {
        session.record("videoState duration=" + duration + " volume=" + volume);
    }

    public void finish() {
        session.record("finish video");
    }
}
