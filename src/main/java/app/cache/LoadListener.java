/*
 * Picasso load callback whose default onError forwards the exception to onFailure.
 */
package app.cache;

import com.squareup.picasso.Callback;

public interface LoadListener extends Callback {
    void onSuccess();
    void onFailure(Exception error);

    @Override default void onError(Exception error) { onFailure(error); }
}
