/*
 * Plays an android.graphics.Movie as a Drawable. Each draw advances the movie clock by the real
 * time since the previous draw, wrapped by the movie's duration. It renders that frame into a
 * private bitmap of the movie's size, then scales it to cover the bounds, centered and cropped.
 * start sets the running flag and invalidates; while running, each draw posts another invalidate
 * 44 ms later. stop only clears the flag, so the chain ends after the next draw.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import flipboard.service.FlipboardManager;

/**
 * A drawable that animates an animated GIF.
 */

public class MovieDrawable extends Drawable implements Animatable {
    private final Movie movie;
    private final Bitmap frameBitmap;
    private final Canvas frameCanvas;
    private boolean running;
    private final int durationMs;
    private long lastFrameTime;
    private int animationTime;
    private Rect bounds;

    public MovieDrawable(Movie movie) {
        this.movie = movie;
        // The frame buffer is the movie's own size. ARGB_8888 keeps the alpha channel.
        frameBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
        frameCanvas = new Canvas(frameBitmap);
        durationMs = movie.duration();
        bounds = getBounds();
    }

    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.elapsedRealtime();
        // On the first draw, lastFrameTime is 0, so the clock does not move. Example: with a
        // duration of 1000, a time of 950 and 100 ms since the last draw, the result is 1050 %
        // 1000 = 50.
        if (durationMs > 0 && lastFrameTime > 0) {
            animationTime += now - lastFrameTime;
            animationTime %= durationMs;
            movie.setTime(animationTime);
        }
        frameBitmap.eraseColor(Color.TRANSPARENT);
        movie.draw(frameCanvas, 0.0f, 0.0f);
        canvas.save();

        int drawableWidth = bounds.width();
        int drawableHeight = bounds.height();

        // Taking the larger ratio makes the frame cover the bounds. Example: bounds of 200x100 and
        // a movie of 100x100 give scale 2, a 200x200 frame, and a translate of (0, -50) that crops
        // 50 px at the top and bottom.
        float scale = Math.max((float)drawableWidth / movie.width(), (float) drawableHeight / movie.height());
        int scaledWidth = (int)(movie.width() * scale);
        int scaledHeight = (int)(movie.height() * scale);
        canvas.translate((drawableWidth - scaledWidth) / 2, (drawableHeight - scaledHeight) / 2);
        canvas.scale(scale, scale);
        canvas.drawBitmap(frameBitmap, 0.0f, 0.0f, null);
        canvas.restore();
        lastFrameTime = now;
        // Redraws are posted one at a time instead of looped, so stop takes effect at the next
        // draw.
        if (isRunning()) {
            FlipboardManager.getInstance2().postRunnableDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            }, 44);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public boolean isRunning() {
        // A movie with zero duration never counts as running, even after start.
        return movie.duration() > 0 && running;
    }

    @Override
    public void setAlpha(int alpha) {
        // not implemented.
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // not implemented.
    }

    @Override
    public void start() {
        running = true;
        // Force a draw; draw() keeps scheduling redraws while running.
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
    }
}
