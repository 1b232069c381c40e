/*
 * Builds a SourcesRepository from an injected FlapApi via AppModule.instance.provideCacheStore.
 */
package app.di;

import customfeed.SourcesRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.flap.FlapApi;

public final class UsageModule implements Factory {
    private final dagger.internal.Provider<FlapApi> flapApiProvider;
    public UsageModule(dagger.internal.Provider<FlapApi> flapApiProvider) { this.flapApiProvider = flapApiProvider; }
    /**
     * FlapApi is resolved per get() call and passed to the static provide(), whose
     * NullPointerException check rejects a null repository.
     */
    @Override public SourcesRepository get() { return provide(flapApiProvider.get()); }

    public static SourcesRepository provide(FlapApi flapApi) {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideCacheStore(flapApi));
    }
}
