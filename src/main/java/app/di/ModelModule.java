/*
 * Builds the repository returned by AppModule.instance.provideFeedService from an injected
 * FlapApi.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.flap.FlapApi;

import external.activitypub.PixelfedRepository;

public final class ModelModule implements Factory {
    private final dagger.internal.Provider<FlapApi> feedServiceProvider;
    public ModelModule(dagger.internal.Provider<FlapApi> feedServiceProvider) { this.feedServiceProvider = feedServiceProvider; }
    /**
     * Resolves FlapApi on each get() call and routes it through provide(), so Dagger and direct
     * static callers share the same null check.
     */
    @Override public PixelfedRepository get() { return provide(feedServiceProvider.get()); }

    public static PixelfedRepository provide(FlapApi feedService) {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideFeedService(feedService));
    }
}
