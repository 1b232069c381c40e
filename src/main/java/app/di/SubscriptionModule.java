/*
 * Turns an injected FlapApi into a BoardRepository through
 * AppModule.instance.provideProfileService.
 */
package app.di;

import customfeed.BoardRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.flap.FlapApi;

public final class SubscriptionModule implements Factory {
    private final dagger.internal.Provider<FlapApi> apiProvider;
    public SubscriptionModule(dagger.internal.Provider<FlapApi> apiProvider) { this.apiProvider = apiProvider; }
    /**
     * The FlapApi is pulled on each get() call; since provide() is static it can be called without
     * the provider, under the same null check.
     */
    @Override public BoardRepository get() { return provide(apiProvider.get()); }

    public static BoardRepository provide(FlapApi api) {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideProfileService(api));
    }
}
