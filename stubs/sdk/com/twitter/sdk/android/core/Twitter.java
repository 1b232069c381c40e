// Stand-in for Twitter Kit (which no registry serves): holds the configuration the app initializes it with.
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static synchronized void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
