package app.cache;

import android.graphics.Bitmap;

/**
 * key() identifies the transformation; transform() returns a bitmap derived from src.
 */
public interface BitmapTransformation {
    String key();
    Bitmap transform(Bitmap src);
}
