/*
 * Dagger factory that builds a FlapRepository from a FlapApi by delegating to
 * AppModule.instance.provideFlapRepository.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.flap.FlapApi;

import repository.FlapRepository;

public final class ApiModule implements Factory {
    private final dagger.internal.Provider<FlapApi> apiProvider;
    public ApiModule(dagger.internal.Provider<FlapApi> apiProvider) { this.apiProvider = apiProvider; }
    /**
     * Resolves the FlapApi at each get() call and hands it to provide(), whose null check rejects
     * a null repository.
     */
    @Override public FlapRepository get() { return provide(apiProvider.get()); }

    public static FlapRepository provide(FlapApi api) {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideFlapRepository(api));
    }
}
