package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import app.flap.FlapApi;

import external.activitypub.PixelfedRepository;

public final class ModelModule implements BindingFactory {
    /**
     * Returns the PixelfedRepository that provideFeedService builds from the given FlapApi
     * instance.
     */
    public static PixelfedRepository provide(FlapApi feedService) {
        return ProvisionChecks.requireProvided(AppModule.instance.provideFeedService(feedService));
    }
}
