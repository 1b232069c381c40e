package app.di;

import customfeed.BoardRepository;

import inject.BindingFactory;
import inject.ProvisionChecks;

import app.flap.FlapApi;

public final class SubscriptionModule implements BindingFactory {
    /**
     * Builds BoardRepository from the given FlapApi via provideProfileService on
     * AppModule.instance.
     */
    public static BoardRepository provide(FlapApi api) {
        return ProvisionChecks.requireProvided(AppModule.instance.provideProfileService(api));
    }
}
