// Stand-in for the Google Mobile Ads SDK (not served here): controls the video of a loaded ad and
// tells the app's callbacks when it starts, plays, pauses, ends or is muted.
package com.google.android.gms.ads;

public final class VideoController {
    /** Told about the video's playback; every method does nothing unless overridden. */
    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {
        }

        public void onVideoPlay() {
        }

        public void onVideoPause() {
        }

        public void onVideoEnd() {
        }

        public void onVideoMute(boolean muted) {
        }
    }

    private VideoLifecycleCallbacks callbacks;
    private boolean muted;
    private boolean started;
    private boolean playing;
    private final boolean customControlsEnabled;

    public VideoController(boolean startMuted, boolean customControlsEnabled) {
        this.muted = startMuted;
        this.customControlsEnabled = customControlsEnabled;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public VideoLifecycleCallbacks getVideoLifecycleCallbacks() {
        return callbacks;
    }

    public boolean isCustomControlsEnabled() {
        return customControlsEnabled;
    }

    public boolean isMuted() {
        return muted;
    }

    public void mute(boolean mute) {
        muted = mute;
        if (callbacks != null) {
            callbacks.onVideoMute(mute);
        }
    }

    public void play() {
        if (playing) {
            return;
        }
        playing = true;
        if (callbacks != null) {
            if (!started) {
                callbacks.onVideoStart();
            }
            callbacks.onVideoPlay();
        }
        started = true;
    }

    public void pause() {
        if (!playing) {
            return;
        }
        playing = false;
        if (callbacks != null) {
            callbacks.onVideoPause();
        }
    }
}
