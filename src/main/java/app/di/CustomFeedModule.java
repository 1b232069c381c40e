package app.di;

import com.flipboard.customFeed.WebdomainRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CustomFeedModule implements Factory {
    /**
     * Binds WebdomainRepository from provideCustomFeeds on AppModule.instance; needs no inputs.
     */
    public static WebdomainRepository provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideCustomFeeds());
    }
}
