// Stand-in for Twitter Kit (which no registry serves): the error a Twitter Kit request fails with.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
