package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.flap.FlapApi;

import external.activitypub.PixelfedRepository;

public final class ModelModule implements Factory {
    /**
     * Returns the PixelfedRepository that provideFeedService builds from the given FlapApi
     * instance.
     */
    public static PixelfedRepository provide(FlapApi feedService) {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideFeedService(feedService));
    }
}
