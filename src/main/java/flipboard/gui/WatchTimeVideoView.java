/*
 * A VideoView that sizes itself from the video's dimensions and the screen, reports playback and
 * buffer percentages to listeners by polling every 400 ms while playing, and adds up watch time on
 * the elapsed-realtime clock. Watch time is a start timestamp (playStartTime, 0 when the clock is
 * stopped) plus a running total. start sets the timestamp. pause, the poll that finds playback
 * stopped, dragging the controller's seek bar and getTotalWatchedTime all add the elapsed span to
 * the total and clear the timestamp. setVideoURI resets both. Touches go to a TouchListener and
 * are not consumed.
 */
package flipboard.gui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import flipboard.service.FlipboardManager;

public class WatchTimeVideoView extends VideoView {

    public interface TouchListener {
        void onTouch();
    }

    private TouchListener touchListener;

    /**
     * The size used by onMeasure until setVideoSize supplies real dimensions.
     */
    private int videoWidth = 480;
    private int videoHeight = 360;

    private ProgressListener progressListener;
    private BufferingListener bufferingListener;

    // progress
    private int duration = -1;
    private final Handler handler = new Handler();
    /**
     * A single runnable instance, so each poll re-posts the same ticker.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            reportProgress();
        }
    };

    // watch time
    long playStartTime; // if zero, not currently playing
    private long watchedMillis; // time accumulated

    public WatchTimeVideoView(Context context, TouchListener touchListener, ProgressListener progressListener) {
        super(context);
        this.touchListener = touchListener;
        this.progressListener = progressListener;
    }

    public void setVideoSize(int videoWidth, int videoHeight, int videoMode) {
        // Zero dimensions are ignored and the previous size is kept.
        if (videoWidth != 0 && videoHeight != 0) {
            // Mode 2 fits the video into the screen with the long side as width. For example,
            // 640x480 on a 1080x1920 screen gives 691200 against 921600, so the width is 691200 /
            // 480 = 1440 and the height is 1080.
            if (videoMode == 2) {
                int screenMinSize = Math.min(FlipboardManager.getInstance().getScreenWidth(), FlipboardManager.getInstance().getScreenHeight());
                int screenMaxSize = Math.max(FlipboardManager.getInstance().getScreenWidth(), FlipboardManager.getInstance().getScreenHeight());
                int idealWidth = videoWidth * screenMinSize;
                int idealHeight = videoHeight * screenMaxSize;
                if (idealWidth > idealHeight) {
                    this.videoWidth = screenMaxSize;
                    this.videoHeight = idealHeight / videoWidth;
                } else {
                    this.videoWidth = idealWidth / videoHeight;
                    this.videoHeight = screenMinSize;
                }
            } else {
                // Other modes take the short screen side as the width and scale the height to
                // match. For example, 1280x720 with a 1080 px short side gives 720 × 1080 / 1280 =
                // 607.
                int screenMinSize = Math.min(FlipboardManager.getInstance().getScreenWidth(), FlipboardManager.getInstance().getScreenHeight());
                this.videoWidth = screenMinSize;
                this.videoHeight = videoHeight * this.videoWidth / videoWidth;
            }

            // Sizes the surface to match the computed view size.
            getHolder().setFixedSize(this.videoWidth, this.videoHeight);

            requestLayout();
            invalidate();
        }
    }

    void reportProgress() {
        if (isPlaying()) {
            // Polling continues only while at least one listener is set, and it ends once playback
            // stops.
            if (progressListener != null || bufferingListener != null) {
                if (progressListener != null) {
                    int nowMillis = getCurrentPosition();
                    if (duration > 0) {
                        // Example: position 30000 ms of 120000 ms reports 25.
                        progressListener.onProgress(nowMillis * 100 / duration);
                    }
                }
                if (bufferingListener != null) {
                    bufferingListener.onBuffering(getBufferPercentage());
                }
                handler.postDelayed(progressTicker, 400);
            }
        } else {
            // The poll that finds playback stopped adds the last span to the total.
            updateWatchedTime();
        }
    }

    void updateWatchedTime() {
        // The zero check and the reset after it stop repeated calls from adding the same span
        // twice.
        if (playStartTime != 0) {
            long playEndTime = SystemClock.elapsedRealtime();
            watchedMillis += (playEndTime - playStartTime);
        }
        playStartTime = 0;
    }

    public long getTotalWatchedTime() {
        updateWatchedTime();
        return watchedMillis;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The offered measure specs are ignored; the view always takes the size computed in
        // setVideoSize.
        setMeasuredDimension(videoWidth, videoHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchListener.onTouch();
        // Returning false leaves the event unconsumed after notifying the listener.
        return false;
    }

    @Override
    public void pause() {
        super.pause();
        updateWatchedTime();
    }

    public void setBufferingUpdateCallback(BufferingListener listener) {
        this.bufferingListener = listener;
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);

        /*
         * observe timeline changes to turn off watch time between user pause and release
         */
        SeekBar progress = (SeekBar)controller.findViewById(getResources().getIdentifier(
                "mediacontroller_progress", "id", "android"));
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This listener takes the controller's own place, so it seeks the video and keeps the
            // controller shown while the bar is dragged, as the controller's listener did.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The long cast keeps duration × progress from overflowing. For example,
                    // 600000 ms at 500 of 1000 seeks to 300000.
                    seekTo((int) ((long) getDuration() * progress / seekBar.getMax()));
                }
            }

            // Dragging the seek bar stops the watch clock, and releasing it restarts the clock if the video is playing.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                updateWatchedTime();
                controller.show(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isPlaying()) {
                    // The clock restarts only when playback is running after the drag.
                    playStartTime = SystemClock.elapsedRealtime();
                }
                controller.show();
            }
        });
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        // Each new video starts with an empty watch total.
        playStartTime = 0;
        watchedMillis = 0;
    }

    @Override
    public void start() {
        // A start while already playing is ignored, so the running timestamp is not reset.
        if (!isPlaying()) {
            super.start();
            // Polling and the watch clock start only when a progress listener is set; a buffering
            // listener alone starts neither.
            if (progressListener != null) {
                duration = getDuration();
                reportProgress();
                playStartTime = SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Receives playback position as a whole percentage of the duration.
     */
    public interface ProgressListener {
        void onProgress(int pct);
    }

    /**
     * Receives the VideoView's buffer percentage on each poll.
     */
    public interface BufferingListener {
        void onBuffering(int pct);
    }
}
