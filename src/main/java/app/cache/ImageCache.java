/*
 * Key-to-Bitmap cache contract that reports its current size alongside its maximum capacity.
 */
package app.cache;

import android.graphics.Bitmap;

public interface ImageCache {

    Bitmap get(String key);

    void put(String key, Bitmap bitmap);

    int size();

    int maxSize();

}
