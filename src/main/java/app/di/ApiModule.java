package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import app.flap.FlapApi;

import repository.FlapRepository;

public final class ApiModule implements BindingFactory {
    /**
     * Builds the FlapRepository from the given FlapApi through AppModule.instance.
     */
    public static FlapRepository provide(FlapApi api) {
        return ProvisionChecks.requireProvided(AppModule.instance.provideFlapRepository(api));
    }
}
