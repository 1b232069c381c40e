// Stand-in for Twitter Kit (which no registry serves): the callback a Twitter Kit request reports to.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
