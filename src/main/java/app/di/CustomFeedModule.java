/*
 * Supplies the WebdomainRepository from AppModule.instance.provideCustomFeeds with no inputs,
 * throwing NullPointerException if none comes back.
 */
package app.di;

import com.flipboard.customFeed.WebdomainRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CustomFeedModule implements Factory {
    @Override public WebdomainRepository get() { return provide(); }

    public static WebdomainRepository provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideCustomFeeds());
    }
}
