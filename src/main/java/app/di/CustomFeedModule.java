package app.di;

import com.flipboard.customFeed.WebdomainRepository;

import inject.BindingFactory;
import inject.ProvisionChecks;

public final class CustomFeedModule implements BindingFactory {
    /**
     * Binds WebdomainRepository from provideCustomFeeds on AppModule.instance; needs no inputs.
     */
    public static WebdomainRepository provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideCustomFeeds());
    }
}
