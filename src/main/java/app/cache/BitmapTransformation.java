/*
 * Picasso bitmap transformation: key() names it, transform() returns the rewritten bitmap.
 */
package app.cache;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public interface BitmapTransformation extends Transformation {
    String key();
    Bitmap transform(Bitmap src);
}
