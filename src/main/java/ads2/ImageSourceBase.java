package ads2;

import android.graphics.PointF;

/**
 * The image an ImageLoader request shows, whichever model it comes from. ImageSource (a feed
 * image) and ValidImageSource (a validated image) each give one getter of every pair below; the other
 * falls back to it, so the loader can ask either.
 */
public abstract class ImageSourceBase {

    public String getUrl() {
        return getLargestUrl();
    }

    public String getLargestUrl() {
        return getUrl();
    }

    public int getWidth() {
        return getOriginalWidth();
    }

    public int getOriginalWidth() {
        return getWidth();
    }

    public int getHeight() {
        return getOriginalHeight();
    }

    public int getOriginalHeight() {
        return getHeight();
    }

    /** The URL of the size that best fits the given width and height. */
    public String buildUrl(int width, int height) {
        return getBestFitUrl(width, height);
    }

    public String getBestFitUrl(int width, int height) {
        return buildUrl(width, height);
    }

    /** The point to keep in view when cropping, as fractions of the width and height. */
    public PointF getFocus() {
        return getFocusPoint();
    }

    public PointF getFocusPoint() {
        return getFocus();
    }

    public boolean isStill() {
        return !isAnimated();
    }

    public boolean isAnimated() {
        return !isStill();
    }

    /** The image's main colours, first the most common; empty when the model has none. */
    public int[] getDominantColors() {
        return new int[0];
    }

    /** The widths the image is served at; empty when the model lists none. */
    public int[] getSizes() {
        return new int[0];
    }
}
