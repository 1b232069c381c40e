package app.di;

import customfeed.SourcesRepository;

import inject.BindingFactory;
import inject.ProvisionChecks;

import app.flap.FlapApi;

public final class UsageModule implements BindingFactory {
    /**
     * Builds SourcesRepository from the given FlapApi via provideCacheStore on AppModule.instance.
     */
    public static SourcesRepository provide(FlapApi flapApi) {
        return ProvisionChecks.requireProvided(AppModule.instance.provideCacheStore(flapApi));
    }
}
