// Stand-in for Twitter Kit (which no registry serves): the settings Twitter.initialize takes.
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
    final Context context;
    final TwitterAuthConfig twitterAuthConfig;

    private TwitterConfig(Context context, TwitterAuthConfig twitterAuthConfig) {
        this.context = context;
        this.twitterAuthConfig = twitterAuthConfig;
    }

    public static class Builder {
        private final Context context;
        private TwitterAuthConfig twitterAuthConfig;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            this.twitterAuthConfig = authConfig;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(context, twitterAuthConfig);
        }
    }
}
